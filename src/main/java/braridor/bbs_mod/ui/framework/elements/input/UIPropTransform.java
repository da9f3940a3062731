package braridor.bbs_mod.ui.framework.elements.input;

import java.util.function.Consumer;

import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Vector3f;

/**
 * Felder einer Transform: je eine Zeile Verschiebung, Skalierung und Drehung (X, Y, Z).
 */
public class UIPropTransform extends UIElement
{
    private final UITrackpad[] fields = new UITrackpad[9];
    private final Consumer<Transform> callback;
    private Transform transform = new Transform();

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
}
