/*
 * Registers the keyframe value kinds under string keys and supplies each kind's blending, copying,
 * empty value and conversion to and from data types. Channels save the key from getKey and look
 * the kind up again with get, while forValue picks a kind from a value's class. Numbers blend
 * through doubles with the keyframe's curve. Booleans, strings and links hold the earlier value.
 * Colours and transforms apply the curve per component, and poses blend bone by bone linearly. The
 * shared static helpers handle the three-float vectors inside transforms.
 */
package braridor.bbs_mod.utils.keyframes.factories;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ByteType;
import braridor.bbs_mod.data.types.DoubleType;
import braridor.bbs_mod.data.types.FloatType;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.data.types.NumericType;
import braridor.bbs_mod.data.types.StringType;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.colors.Color;
import braridor.bbs_mod.utils.interps.Interpolation;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Vector3f;

/**
 * Die Keyframe-Arten, nach Schluessel (der Schluessel steht in den gespeicherten Kanaelen).
 */
public class KeyframeFactories
{
    /**
     * Keyed by the string written as a channel's type; the LinkedHashMap keeps registration order
     * for the scan in getKey.
     */
    private static final Map<String, IKeyframeFactory<?>> FACTORIES = new LinkedHashMap<>();

    /**
     * Each number kind supplies only its conversion from double, its zero empty value and its data
     * type; blending and reading come from NumberFactory.
     */
    public static final IKeyframeFactory<Double> DOUBLE = register("double", new NumberFactory<Double>()
    {
        @Override
        protected Double fromDouble(double value)
        {
            return value;
        }

        @Override
        public Double createEmpty()
        {
            return 0D;
        }

        @Override
        public BaseType toData(Double value)
        {
            return new DoubleType(value);
        }
    });

    public static final IKeyframeFactory<Float> FLOAT = register("float", new NumberFactory<Float>()
    {
        @Override
        protected Float fromDouble(double value)
        {
            return (float) value;
        }

        @Override
        public Float createEmpty()
        {
            return 0F;
        }

        @Override
        public BaseType toData(Float value)
        {
            return new FloatType(value);
        }
    });

    public static final IKeyframeFactory<Integer> INTEGER = register("integer", new NumberFactory<Integer>()
    {
        @Override
        protected Integer fromDouble(double value)
        {
            // Blended values are rounded rather than truncated: halfway between 1 and 2 gives 1.5,
            // which rounds to 2.
            return (int) Math.round(value);
        }

        @Override
        public Integer createEmpty()
        {
            return 0;
        }

        @Override
        public BaseType toData(Integer value)
        {
            return new IntType(value);
        }
    });

    public static final IKeyframeFactory<Boolean> BOOLEAN = register("boolean", new StepFactory<Boolean>()
    {
        @Override
        public Boolean createEmpty()
        {
            return false;
        }

        @Override
        public BaseType toData(Boolean value)
        {
            // Stored as a byte: 1 for true, and 0 for false or null.
            return new ByteType((byte) (value != null && value ? 1 : 0));
        }

        @Override
        public Boolean fromData(BaseType data)
        {
            // Anything but a number reads as false.
            return data instanceof NumericType number ? number.boolValue() : false;
        }
    });

    public static final IKeyframeFactory<String> STRING = register("string", new StepFactory<String>()
    {
        @Override
        public String createEmpty()
        {
            return "";
        }

        @Override
        public BaseType toData(String value)
        {
            return new StringType(value);
        }

        @Override
        public String fromData(BaseType data)
        {
            // Data that is not a string reads as the empty string.
            return BaseType.isString(data) ? data.asString() : "";
        }
    });

    /**
     * There is no createEmpty override, so an empty link channel evaluates to null.
     */
    public static final IKeyframeFactory<Link> LINK = register("link", new StepFactory<Link>()
    {
        @Override
        public BaseType toData(Link value)
        {
            // A null link is written as the empty string, and fromData turns the empty string back
            // into null, so null survives a round trip.
            return new StringType(value == null ? "" : value.toString());
        }

        @Override
        public Link fromData(BaseType data)
        {
            return BaseType.isString(data) && !data.asString().isEmpty() ? Link.create(data.asString()) : null;
        }
    });

    public static final IKeyframeFactory<Color> COLOR = register("color", new IKeyframeFactory<Color>()
    {
        @Override
        public Color interpolate(Color a, Color b, float x)
        {
            // A plain per-component lerp of r, g, b and a; channels use the overload below
            // instead.
            return new Color(a.r + (b.r - a.r) * x, a.g + (b.g - a.g) * x, a.b + (b.b - a.b) * x, a.a + (b.a - a.a) * x);
        }

        @Override
        public Color interpolate(Keyframe<Color> preA, Keyframe<Color> a, Keyframe<Color> b, Keyframe<Color> postB, Interpolation interpolation, float x)
        {
            Color p = preA.getValue();
            Color c0 = a.getValue();
            Color c1 = b.getValue();
            Color n = postB.getValue();

            return new Color(
                (float) interpolation.interpolate(p.r, c0.r, c1.r, n.r, x),
                (float) interpolation.interpolate(p.g, c0.g, c1.g, n.g, x),
                (float) interpolation.interpolate(p.b, c0.b, c1.b, n.b, x),
                (float) interpolation.interpolate(p.a, c0.a, c1.a, n.a, x)
            );
        }

        @Override
        public Color createEmpty()
        {
            return Color.white();
        }

        @Override
        public Color copy(Color value)
        {
            // Returns a separate Color, so insertInterpolated never shares a colour with an
            // existing keyframe.
            return value == null ? null : value.copy();
        }

        @Override
        public BaseType toData(Color value)
        {
            return new IntType(value == null ? 0xFFFFFFFF : value.getARGBColor());
        }

        @Override
        public Color fromData(BaseType data)
        {
            // Non-numeric data reads as white, the same as the empty value.
            return data instanceof NumericType number ? Color.rgba(number.intValue()) : Color.white();
        }
    });

    /**
     * One TransformFactory class serves both transform kinds; the supplier decides which class it
     * creates.
     */
    public static final IKeyframeFactory<Transform> TRANSFORM = register("transform", new TransformFactory<>(Transform::new));
    public static final IKeyframeFactory<PoseTransform> POSE_TRANSFORM = register("pose_transform", new TransformFactory<>(PoseTransform::new));
    public static final IKeyframeFactory<Pose> POSE = register("pose", new PoseFactory());

    /**
     * A second registration under the same key replaces the first in the map.
     */
    private static <T> IKeyframeFactory<T> register(String key, IKeyframeFactory<T> factory)
    {
        FACTORIES.put(key, factory);

        return factory;
    }

    public static IKeyframeFactory<?> get(String key)
    {
        return FACTORIES.get(key);
    }

    /**
     * Schluessel, unter dem diese Art registriert ist, oder {@code null}.
     */
    public static String getKey(IKeyframeFactory<?> factory)
    {
        // Compares by identity, so only the registered instances themselves are found.
        for (Map.Entry<String, IKeyframeFactory<?>> entry : FACTORIES.entrySet())
        {
            if (entry.getValue() == factory)
            {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Die Art, die zu einem Wert dieser Klasse passt, oder {@code null}.
     */
    public static IKeyframeFactory<?> forValue(Object value)
    {
        if (value instanceof Double) return DOUBLE;
        if (value instanceof Float) return FLOAT;
        if (value instanceof Integer) return INTEGER;
        if (value instanceof Boolean) return BOOLEAN;
        if (value instanceof String) return STRING;
        if (value instanceof Link) return LINK;
        if (value instanceof Color) return COLOR;
        // PoseTransform is tested before Transform because TransformFactory's type bound makes it
        // a Transform subclass. In the other order, every PoseTransform would get TRANSFORM.
        if (value instanceof PoseTransform) return POSE_TRANSFORM;
        if (value instanceof Transform) return TRANSFORM;
        if (value instanceof Pose) return POSE;

        return null;
    }

    private static void vector(Vector3f out, Vector3f preA, Vector3f a, Vector3f b, Vector3f postB, Interpolation interpolation, float x)
    {
        // Each axis is blended on its own through the curve and written into out.
        out.x = (float) interpolation.interpolate(preA.x, a.x, b.x, postB.x, x);
        out.y = (float) interpolation.interpolate(preA.y, a.y, b.y, postB.y, x);
        out.z = (float) interpolation.interpolate(preA.z, a.z, b.z, postB.z, x);
    }

    private static ListType vectorToData(Vector3f vector)
    {
        ListType list = new ListType();

        list.add(new FloatType(vector.x));
        list.add(new FloatType(vector.y));
        list.add(new FloatType(vector.z));

        return list;
    }

    private static void vectorFromData(BaseType data, Vector3f vector)
    {
        // Data that is not a list of at least three entries leaves the vector as it was, so the
        // supplier's default stays.
        if (BaseType.isList(data) && data.asList().size() >= 3)
        {
            ListType list = data.asList();

            vector.set(list.getFloat(0), list.getFloat(1), list.getFloat(2));
        }
    }

    /**
     * Zahlen: jeder Verlauf wirkt auf den Zahlenwert.
     */
    private abstract static class NumberFactory<T extends Number> implements IKeyframeFactory<T>
    {
        protected abstract T fromDouble(double value);

        @Override
        public T interpolate(T a, T b, float x)
        {
            // Blends in double precision and converts back through fromDouble.
            return this.fromDouble(a.doubleValue() + (b.doubleValue() - a.doubleValue()) * x);
        }

        @Override
        public T interpolate(Keyframe<T> preA, Keyframe<T> a, Keyframe<T> b, Keyframe<T> postB, Interpolation interpolation, float x)
        {
            // All four neighbours' values are unboxed, so none of them may be null.
            return this.fromDouble(interpolation.interpolate(preA.getValue().doubleValue(), a.getValue().doubleValue(), b.getValue().doubleValue(), postB.getValue().doubleValue(), x));
        }

        @Override
        public T fromData(BaseType data)
        {
            // Non-numeric data reads as zero.
            return this.fromDouble(data instanceof NumericType number ? number.doubleValue() : 0D);
        }
    }

    /**
     * Werte ohne Zwischenstufen: bis zum naechsten Keyframe gilt der vorige.
     */
    private abstract static class StepFactory<T> implements IKeyframeFactory<T>
    {
        @Override
        public T interpolate(T a, T b, float x)
        {
            // Holds a until x reaches 1. Between keyframes a channel only passes x below 1, so the
            // earlier value stays until the next keyframe's tick.
            return x < 1F ? a : b;
        }
    }

    /**
     * Verschiebung, Skalierung und Drehung, je Achse mit dem Verlauf des Keyframes.
     */
    private static class TransformFactory<T extends Transform> implements IKeyframeFactory<T>
    {
        private final Supplier<T> supplier;

        TransformFactory(Supplier<T> supplier)
        {
            this.supplier = supplier;
        }

        @Override
        public T interpolate(T a, T b, float x)
        {
            T transform = this.supplier.get();

            // JOML's three-argument lerp writes into the destination, so a and b stay unchanged.
            a.translate.lerp(b.translate, x, transform.translate);
            a.scale.lerp(b.scale, x, transform.scale);
            // Rotation is blended per axis as three plain numbers, like translation.
            a.rotate.lerp(b.rotate, x, transform.rotate);

            return transform;
        }

        @Override
        public T interpolate(Keyframe<T> preA, Keyframe<T> a, Keyframe<T> b, Keyframe<T> postB, Interpolation interpolation, float x)
        {
            T transform = this.supplier.get();
            T p = preA.getValue();
            T t0 = a.getValue();
            T t1 = b.getValue();
            T n = postB.getValue();

            vector(transform.translate, p.translate, t0.translate, t1.translate, n.translate, interpolation, x);
            vector(transform.scale, p.scale, t0.scale, t1.scale, n.scale, interpolation, x);
            vector(transform.rotate, p.rotate, t0.rotate, t1.rotate, n.rotate, interpolation, x);

            return transform;
        }

        @Override
        public boolean compare(Object a, Object b)
        {
            // Equal when all three vectors match exactly, whichever Transform subclass each side
            // is.
            return a == b || (a instanceof Transform ta && b instanceof Transform tb && ta.translate.equals(tb.translate) && ta.scale.equals(tb.scale) && ta.rotate.equals(tb.rotate));
        }

        @Override
        public T createEmpty()
        {
            // A fresh default instance from the supplier on each call.
            return this.supplier.get();
        }

        @Override
        public T copy(T value)
        {
            if (value == null)
            {
                return null;
            }

            T transform = this.supplier.get();

            transform.translate.set(value.translate);
            transform.scale.set(value.scale);
            transform.rotate.set(value.rotate);

            return transform;
        }

        @Override
        public BaseType toData(T value)
        {
            MapType map = new MapType();

            // Stored under the short keys t, s and r, each a list of three floats.
            map.put("t", vectorToData(value.translate));
            map.put("s", vectorToData(value.scale));
            map.put("r", vectorToData(value.rotate));

            return map;
        }

        @Override
        public T fromData(BaseType data)
        {
            T transform = this.supplier.get();

            // For non-map data or missing keys, the fresh supplier defaults are returned.
            if (BaseType.isMap(data))
            {
                MapType map = data.asMap();

                vectorFromData(map.get("t"), transform.translate);
                vectorFromData(map.get("s"), transform.scale);
                vectorFromData(map.get("r"), transform.rotate);
            }

            return transform;
        }
    }

    /**
     * A transform per bone; bones missing on one side are taken from the other side as they are.
     */
    private static class PoseFactory implements IKeyframeFactory<Pose>
    {
        @Override
        public Pose interpolate(Pose a, Pose b, float x)
        {
            // Starting from a copy of a keeps bones that only a has unchanged.
            Pose pose = this.copy(a);

            for (Map.Entry<String, PoseTransform> entry : b.transforms.entrySet())
            {
                PoseTransform from = a.transforms.get(entry.getKey());

                // Bones only in b are copied, and shared bones blend linearly through
                // POSE_TRANSFORM. PoseFactory does not override the curve overload, so the default
                // one calls this method and the keyframe's interpolation has no effect on poses.
                pose.transforms.put(entry.getKey(), from == null ? entry.getValue().copy() : POSE_TRANSFORM.interpolate(from, entry.getValue(), x));
            }

            return pose;
        }

        @Override
        public Pose createEmpty()
        {
            return new Pose();
        }

        @Override
        public Pose copy(Pose value)
        {
            // Delegates to Pose.copy; null stays null.
            return value == null ? null : value.copy();
        }

        @Override
        public BaseType toData(Pose value)
        {
            MapType map = new MapType();

            for (Map.Entry<String, PoseTransform> entry : value.transforms.entrySet())
            {
                // Each bone is stored under its name as a transform map.
                map.put(entry.getKey(), POSE_TRANSFORM.toData(entry.getValue()));
            }

            return map;
        }

        @Override
        public Pose fromData(BaseType data)
        {
            Pose pose = new Pose();

            if (BaseType.isMap(data))
            {
                for (String key : data.asMap().keys())
                {
                    // Each entry is read through POSE_TRANSFORM, so an entry that is not a map
                    // becomes a default transform.
                    pose.transforms.put(key, POSE_TRANSFORM.fromData(data.asMap().get(key)));
                }
            }

            return pose;
        }
    }
}
