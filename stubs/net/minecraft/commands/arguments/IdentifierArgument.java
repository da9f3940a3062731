// Stand-in for the game's id argument (host; not rebuilt).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier>
{
    public static IdentifierArgument id()
    {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<?> context, String name)
    {
        return context.getArgument(name, Identifier.class);
    }

    /** Reads "namespace:path" or a bare path, which gets the default namespace. */
    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();

        // Reads up to the next space; the game's reader stops at the first character an id may not
        // hold.
        while (reader.canRead() && reader.peek() != ' ')
        {
            reader.skip();
        }

        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(text);

        if (id == null)
        {
            reader.setCursor(start);

            throw reader.error("Invalid ID");
        }

        return id;
    }
}
