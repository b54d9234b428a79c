// Stand-in for the Bukkit API: the chat colours that CalroRoTPA uses.
package org.bukkit;

public enum ChatColor {
    /**
     * Only six of Bukkit's colours; each code follows its ordinal.
     */
    DARK_RED, GOLD, GREEN, AQUA, RED, YELLOW;

    @Override
    public String toString() {
        return "§" + "46abce".charAt(ordinal());
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
