// Stand-in of the Bukkit API interface LightningStrike (not the real server): the type World.strikeLightning returns.
package org.bukkit.entity;

public interface LightningStrike extends Entity {}
