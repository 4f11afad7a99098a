// Stand-in of the Paper API: a whole-block position.
package io.papermc.paper.math;

public interface BlockPosition extends Position { }
