// Stand-in for the game's player hunger (host; not rebuilt).
package net.minecraft.world.food;

public class FoodData
{
    private int foodLevel = 20;

    public int getFoodLevel()
    {
        return this.foodLevel;
    }

    public void setFoodLevel(int foodLevel)
    {
        this.foodLevel = foodLevel;
    }
}
