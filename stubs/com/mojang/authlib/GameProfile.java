// Stand-in for the account library's player profile (host; not rebuilt).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name)
{
}
