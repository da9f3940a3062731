// Stand-in for the game's typed registry key (host; not rebuilt).
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T>
{
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier)
    {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier identifier)
    {
        return new ResourceKey<>(registryKey.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryName)
    {
        return new ResourceKey<>(Identifier.withDefaultNamespace("root"), registryName);
    }

    public Identifier registry()
    {
        return this.registryName;
    }

    public Identifier identifier()
    {
        return this.identifier;
    }

    /**
     * The game interns keys so that each registry and id pair is a single object; this stub makes
     * a new object per call and compares by value instead.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof ResourceKey<?> other && this.registryName.equals(other.registryName) && this.identifier.equals(other.identifier);
    }

    @Override
    public int hashCode()
    {
        return 31 * this.registryName.hashCode() + this.identifier.hashCode();
    }

    @Override
    public String toString()
    {
        return "ResourceKey[" + this.registryName + " / " + this.identifier + "]";
    }
}
