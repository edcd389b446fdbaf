// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit;

public enum ChatColor {
    /**
     * Four colours here; Bukkit's ChatColor has many more.
     */
    RED('c'), GREEN('a'), YELLOW('e'), GRAY('7');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
