// Stand-in of the Paper API: the four lines of one sign side.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    Component line(int index);
    void line(int index, Component line);
    boolean isGlowingText();
    void setGlowingText(boolean glowing);
}
