// Stand-in for the game's parsed coordinates, absolute or relative with '~' (host; not rebuilt).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(Value x, Value y, Value z)
{
    public Vec3 getPosition(CommandSourceStack source)
    {
        Vec3 origin = source.getPosition();

        return new Vec3(this.x.get(origin.x), this.y.get(origin.y), this.z.get(origin.z));
    }

    public BlockPos getBlockPos(CommandSourceStack source)
    {
        Vec3 pos = this.getPosition(source);

        return BlockPos.containing(pos.x, pos.y, pos.z);
    }

    /**
     * Reads three values. With {@code centerIntegers}, an absolute whole number on x or z names the
     * middle of that block (10 becomes 10.5), as the game does for positions.
     */
    static WorldCoordinates parse(StringReader reader, boolean integersOnly, boolean centerIntegers) throws CommandSyntaxException
    {
        Value x = Value.parse(reader, integersOnly, centerIntegers);

        expectSpace(reader);

        Value y = Value.parse(reader, integersOnly, false);

        expectSpace(reader);

        Value z = Value.parse(reader, integersOnly, centerIntegers);

        return new WorldCoordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException
    {
        if (!reader.canRead() || reader.peek() != ' ')
        {
            throw reader.error("Incomplete (expected 3 coordinates)");
        }

        reader.skip();
    }

    public record Value(boolean relative, double value)
    {
        public double get(double origin)
        {
            return this.relative ? origin + this.value : this.value;
        }

        static Value parse(StringReader reader, boolean integersOnly, boolean centerIntegers) throws CommandSyntaxException
        {
            // A '^' here is not checked for, so it fails only as an unreadable number; the game
            // instead rejects it with an error that world and local coordinates cannot be mixed.
            boolean relative = reader.canRead() && reader.peek() == '~';

            if (relative)
            {
                reader.skip();

                if (!reader.canRead() || reader.peek() == ' ')
                {
                    return new Value(true, 0);
                }
            }

            int start = reader.getCursor();
            double value = integersOnly && !relative ? reader.readInt() : reader.readDouble();
            String text = reader.getString().substring(start, reader.getCursor());

            if (!relative && centerIntegers && !text.contains("."))
            {
                value += 0.5;
            }

            return new Value(relative, value);
        }
    }
}
