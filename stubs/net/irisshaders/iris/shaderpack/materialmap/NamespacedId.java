// Stand-in for the shader mod's namespaced id (host; not rebuilt).
package net.irisshaders.iris.shaderpack.materialmap;

public record NamespacedId(String namespace, String name)
{
}
