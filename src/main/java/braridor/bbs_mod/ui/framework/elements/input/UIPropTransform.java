package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;
import java.util.function.Supplier;

import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.drag.DragContext;
import braridor.bbs_mod.ui.framework.elements.input.drag.DragCursor;
import braridor.bbs_mod.ui.framework.elements.input.drag.DragStrategy;
import braridor.bbs_mod.ui.framework.elements.input.drag.MittelklickAchse;
import braridor.bbs_mod.ui.framework.elements.input.drag.ScreenTranslateDrag;
import braridor.bbs_mod.ui.framework.elements.input.drag.SpringScaleDrag;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformOp;
import braridor.bbs_mod.ui.framework.elements.input.drag.TransformSpace;
import braridor.bbs_mod.ui.framework.elements.input.drag.ViewRotateDrag;
import braridor.bbs_mod.ui.utils.GizmoDrag;
import braridor.bbs_mod.utils.Axis;
import braridor.bbs_mod.utils.Timer;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Felder einer Transform: je eine Zeile Verschiebung, Skalierung und Drehung (X, Y, Z).
 *
 * <p>Modal editing (grab, rotate, scale): an edit follows the mouse from where it began until a
 * left click or Enter accepts it, or a right click or Escape puts the transform back. The middle
 * button locks it to the axis (Shift: the plane) the mouse points along; typed digits give the
 * amount instead of the mouse.
 */
public class UIPropTransform extends UIElement
{
    /** Share of the mouse movement that counts while Shift is held. */
    private static final float FINE = 0.25F;

    private final UITrackpad[] fields = new UITrackpad[9];
    private final Consumer<Transform> callback;
    private Transform transform = new Transform();

    /** The frame of the running edit (camera and gizmo), or null. */
    public GizmoDrag drag;
    /** Gives a frame from the current camera; an edit started without one takes its frame from here. */
    public Supplier<GizmoDrag> axisPickDragSupplier;
    public final MittelklickAchse middleAxis = new MittelklickAchse(new MittelklickAchse.Wirt()
    {
        @Override
        public boolean istBearbeitung()
        {
            return UIPropTransform.this.isEditing();
        }

        @Override
        public GizmoDrag achsenwahlZug()
        {
            return UIPropTransform.this.drag;
        }

        @Override
        public TransformSpace raum()
        {
            return TransformSpace.GLOBAL;
        }

        @Override
        public void aufAchseZwingen(Axis achse, boolean ebene)
        {
            Axis[] paar = MittelklickAchse.ebenenPaar(achse);

            UIPropTransform.this.restrict(ebene ? paar[0] : achse, ebene ? paar[1] : null);
        }
    });
    public final Numeric numeric = new Numeric();
    /** Limits how often a drag follows the mouse. */
    public final Timer checker = new Timer(16L);

    private final DragContext dragContext = new DragContext()
    {
        @Override
        public GizmoDrag drag()
        {
            return UIPropTransform.this.drag;
        }

        @Override
        public Transform transform()
        {
            return UIPropTransform.this.transform;
        }

        @Override
        public boolean shouldSnap(TransformOp op)
        {
            return Window.isAltPressed();
        }

        @Override
        public void writeTranslate(float x, float y, float z)
        {
            UIPropTransform.this.transform.translate.set(x, y, z);
            UIPropTransform.this.write();
        }

        @Override
        public void writeRotate(float x, float y, float z)
        {
            UIPropTransform.this.transform.rotate.set(x, y, z);
            UIPropTransform.this.write();
        }

        @Override
        public void writeScale(float x, float y, float z)
        {
            UIPropTransform.this.transform.scale.set(x, y, z);
            UIPropTransform.this.write();
        }
    };
    private final DragCursor cursor = new DragCursor();
    private DragStrategy strategy;
    private TransformOp op;
    private Transform backup;
    private UITransformHandler handler;
    private boolean endOnRelease;
    private int startX;
    private int startY;

    public UIPropTransform(Consumer<Transform> callback)
    {
        this.callback = callback;

        for (int i = 0; i < this.fields.length; i++)
        {
            int index = i;

            this.fields[i] = new UITrackpad((v) -> this.change(index, v.floatValue()));
            this.fields[i].relative(this).x(i % 3 / 3F, 2).y(i / 3 * 22).w(1F / 3F, -4).h(20);
            this.add(this.fields[i]);
        }

        this.h(66);
    }

    public Transform getTransform()
    {
        return this.transform;
    }

    public void setTransform(Transform transform)
    {
        this.transform = transform;
        this.fillFields();
    }

    private void fillFields()
    {
        for (int i = 0; i < this.fields.length; i++)
        {
            this.fields[i].setValue(this.vector(i).get(i % 3));
        }
    }

    private Vector3f vector(int index)
    {
        return index < 3 ? this.transform.translate : index < 6 ? this.transform.scale : this.transform.rotate;
    }

    private void change(int index, float value)
    {
        this.vector(index).setComponent(index % 3, value);
        this.transformChanged(this.transform);
    }

    protected void transformChanged(Transform transform)
    {
        if (this.callback != null)
        {
            this.callback.accept(transform);
        }
    }

    /* Modal editing */

    public boolean isEditing()
    {
        return this.strategy != null;
    }

    /** The operation of the running edit, or null. */
    public TransformOp getOp()
    {
        return this.op;
    }

    /** Starts moving in the camera's plane with the mouse; {@code endOnRelease}: letting go of the left button accepts. */
    public void enableScreenTranslate(GizmoDrag drag, boolean endOnRelease)
    {
        this.begin(TransformOp.TRANSLATE, drag, endOnRelease);
    }

    /** Starts turning about the camera's view axis with the mouse. */
    public void enableViewRotate(GizmoDrag drag, boolean endOnRelease)
    {
        this.begin(TransformOp.ROTATE, drag, endOnRelease);
    }

    /** Starts scaling by the mouse's distance from the gizmo. */
    public void enableScale(GizmoDrag drag, boolean endOnRelease)
    {
        this.begin(TransformOp.SCALE, drag, endOnRelease);
    }

    /** Starts an edit locked to an axis (two: a plane; none: free), as dragging a gizmo handle does: letting go accepts. */
    public void enableHandle(TransformOp op, Axis axis, Axis axis2)
    {
        this.begin(op, null, true);

        if (this.isEditing())
        {
            this.restrict(axis, axis2);
        }
    }

    /** Starts an edit at the mouse; another operation during an edit starts over from the transform before it. */
    private void begin(TransformOp op, GizmoDrag drag, boolean endOnRelease)
    {
        UIContext context = this.getContext();

        if (context == null)
        {
            return;
        }

        if (!this.isEditing())
        {
            this.backup = this.transform.copy();
            this.handler = new UITransformHandler(this);
            this.handler.full(context.menu.overlay);
            context.menu.overlay.add(this.handler);
            this.handler.resize();
        }

        this.drag = drag != null ? drag : this.axisPickDragSupplier == null ? null : this.axisPickDragSupplier.get();
        this.op = op;
        this.endOnRelease = endOnRelease;
        this.startX = context.mouseX;
        this.startY = context.mouseY;
        this.numeric.text = "";
        this.cursor.anchor(this.startX, this.startY);
        this.middleAxis.bearbeitungBegonnen(this.startX, this.startY);
        this.restrict(null, null);
    }

    /** Locks the edit to an axis (two: a plane; none: free), measured again from where it began. */
    private void restrict(Axis axis, Axis axis2)
    {
        this.restore();

        this.strategy = switch (this.op)
        {
            case TRANSLATE -> new ScreenTranslateDrag(this.dragContext, axis, axis2);
            case ROTATE -> new ViewRotateDrag(this.dragContext, axis);
            case SCALE -> new SpringScaleDrag(this.dragContext, axis, axis2, axis == null);
        };
        this.strategy.begin(this.startX, this.startY);
        this.follow();
    }

    /** The transform follows the mouse (or the typed amount) of the running edit. */
    public void updateDrag(UIContext context)
    {
        if (!this.isEditing())
        {
            return;
        }

        int x = context.mouseX;
        int y = context.mouseY;

        /* The pointer was away (pinned outside): the drag picks up from where it comes back */
        if (this.cursor.claimReanchor(x, y))
        {
            this.strategy.begin(x, y);
        }

        this.cursor.armReanchor(x, y);

        if (x < 0 || y < 0)
        {
            return;
        }

        this.cursor.advance(x, y, FINE);
        this.middleAxis.bildAktualisieren(x, y);

        if (this.isEditing())
        {
            this.follow();
        }
    }

    private void follow()
    {
        UIContext context = this.getContext();

        if (this.numeric.isActive())
        {
            this.strategy.applyNumeric(this.numeric.value());
        }
        else if (context != null)
        {
            this.strategy.update(this.cursor.x(context.mouseX), this.cursor.y(context.mouseY));
        }
    }

    /** The wheel does not act on a transform edit. */
    public boolean scrollDrag(UIContext context)
    {
        return false;
    }

    /** Ends the edit, keeping the transform as it is now. */
    public void acceptChanges()
    {
        if (this.isEditing())
        {
            this.end();
        }
    }

    /** Ends the edit, putting the transform back as it was before. */
    public void rejectChanges()
    {
        if (this.isEditing())
        {
            this.restore();
            this.end();
        }
    }

    /** The transform as it was before the edit. */
    private void restore()
    {
        this.transform.translate.set(this.backup.translate);
        this.transform.rotate.set(this.backup.rotate);
        this.transform.scale.set(this.backup.scale);
        this.write();
    }

    private void end()
    {
        this.strategy = null;
        this.op = null;
        this.backup = null;
        this.drag = null;
        this.numeric.text = "";
        this.cursor.forget();
        this.middleAxis.bearbeitungBeendet();

        if (this.handler != null)
        {
            this.handler.removeFromParent();
            this.handler = null;
        }
    }

    private void write()
    {
        this.fillFields();
        this.transformChanged(this.transform);
    }

    @Override
    protected boolean subMouseReleased(UIContext context)
    {
        if (this.isEditing() && this.endOnRelease && context.mouseButton == 0)
        {
            this.acceptChanges();

            return true;
        }

        return super.subMouseReleased(context);
    }

    /** Enter accepts and Escape rejects an edit (the handler takes them while these fields are hidden). */
    @Override
    protected boolean subKeyPressed(UIContext context)
    {
        if (this.isEditing() && context.isPressed(GLFW.GLFW_KEY_ENTER))
        {
            this.acceptChanges();

            return true;
        }

        if (this.isEditing() && context.isPressed(GLFW.GLFW_KEY_ESCAPE))
        {
            this.rejectChanges();

            return true;
        }

        if (this.isEditing() && this.numeric.isActive() && context.isPressed(GLFW.GLFW_KEY_BACKSPACE))
        {
            this.numeric.text = this.numeric.text.substring(0, this.numeric.text.length() - 1);
            this.follow();

            return true;
        }

        return super.subKeyPressed(context);
    }

    @Override
    protected boolean subTextInput(UIContext context)
    {
        if (this.isEditing() && this.numeric.type(context.getInputCharacter()))
        {
            this.follow();

            return true;
        }

        return super.subTextInput(context);
    }

    @Override
    public void render(UIContext context)
    {
        super.render(context);

        if (this.isEditing() && !this.numeric.isActive())
        {
            this.updateDrag(context);
        }
    }

    /** An amount typed during an edit (digits, a point, a leading minus). */
    public static class Numeric
    {
        private String text = "";

        public boolean isActive()
        {
            return !this.text.isEmpty();
        }

        private boolean type(char character)
        {
            boolean fits = Character.isDigit(character)
                || (character == '.' && !this.text.contains("."))
                || (character == '-' && this.text.isEmpty());

            if (fits)
            {
                this.text += character;
            }

            return fits;
        }

        private double value()
        {
            try
            {
                return Double.parseDouble(this.text);
            }
            catch (NumberFormatException e)
            {
                return 0D;
            }
        }
    }
}
