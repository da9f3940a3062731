// Stand-in for the game's data tag argument (host; not rebuilt): reads a compound in the game's text form, e.g. {CustomName:"Bob",NoAI:1b}.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Parses a brace-enclosed compound by recursive descent: value reads compounds, quoted strings or
 * words, and word turns a word into a byte, long, float, double, int or string tag; unlike the
 * game's parser, lists and arrays fail as a missing value, only spaces are skipped and commas
 * between entries are optional, so {a:1 b:2} is accepted.
 */
public class CompoundTagArgument implements ArgumentType<CompoundTag>
{
    public static CompoundTagArgument compoundTag()
    {
        return new CompoundTagArgument();
    }

    public static CompoundTag getCompoundTag(CommandContext<?> context, String name)
    {
        return context.getArgument(name, CompoundTag.class);
    }

    @Override
    public CompoundTag parse(StringReader reader) throws CommandSyntaxException
    {
        if (!reader.canRead() || reader.peek() != '{')
        {
            throw reader.error("Expected '{'");
        }

        return (CompoundTag) value(reader);
    }

    /** A compound, a quoted string, or a word: a number (suffix b, l, f or d), true/false, else a string. */
    private static Tag value(StringReader reader) throws CommandSyntaxException
    {
        skipSpaces(reader);

        if (reader.canRead() && reader.peek() == '{')
        {
            CompoundTag tag = new CompoundTag();

            reader.skip();
            skipSpaces(reader);

            while (reader.canRead() && reader.peek() != '}')
            {
                String key = reader.readString();

                skipSpaces(reader);
                expect(reader, ':');
                tag.put(key, value(reader));
                skipSpaces(reader);

                if (reader.canRead() && reader.peek() == ',')
                {
                    reader.skip();
                    skipSpaces(reader);
                }
            }

            expect(reader, '}');

            return tag;
        }

        if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek()))
        {
            return StringTag.valueOf(reader.readQuotedString());
        }

        String word = reader.readUnquotedString();

        if (word.isEmpty())
        {
            throw reader.error("Expected value");
        }

        return word(word);
    }

    private static Tag word(String word)
    {
        if (word.equals("true") || word.equals("false"))
        {
            return ByteTag.valueOf((byte) (word.equals("true") ? 1 : 0));
        }

        // A trailing 's' is dropped too, so 5s gives an int 5, not a short as in the game.
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        String number = Character.isLetter(suffix) ? word.substring(0, word.length() - 1) : word;

        try
        {
            return switch (suffix)
            {
                case 'b' -> ByteTag.valueOf(Byte.parseByte(number));
                case 'l' -> LongTag.valueOf(Long.parseLong(number));
                case 'f' -> FloatTag.valueOf(Float.parseFloat(number));
                case 'd' -> DoubleTag.valueOf(Double.parseDouble(number));
                default -> number.contains(".") ? DoubleTag.valueOf(Double.parseDouble(number)) : IntTag.valueOf(Integer.parseInt(number));
            };
        }
        catch (NumberFormatException e)
        {
            return StringTag.valueOf(word);
        }
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException
    {
        if (!reader.canRead() || reader.peek() != c)
        {
            throw reader.error("Expected '" + c + "'");
        }

        reader.skip();
    }

    private static void skipSpaces(StringReader reader)
    {
        while (reader.canRead() && reader.peek() == ' ')
        {
            reader.skip();
        }
    }
}
