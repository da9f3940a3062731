// Stand-in for the game's item model resolver (host; not rebuilt).
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver
{
    private final Map<Item, ItemModel> models = new HashMap<>();

    /** The model the resources give the item (what a resource reload loads). */
    public void setModel(Item item, ItemModel model)
    {
        this.models.put(item, model);
    }

    /** Refills the state from the stack's item model; an item without a model leaves it empty. */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level, LivingEntity owner, int seed)
    {
        state.clear();

        ItemModel model = stack.isEmpty() ? null : this.models.get(stack.getItem());

        if (model != null)
        {
            state.displayContext = context;
            model.update(state, stack, this, context, level, owner, seed);
        }
    }
}
