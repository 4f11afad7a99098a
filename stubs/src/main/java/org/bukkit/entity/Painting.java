// Stand-in of the Paper API: a painting.
package org.bukkit.entity;

public interface Painting extends Hanging { }
