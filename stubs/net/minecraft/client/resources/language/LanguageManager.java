// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager: the chosen language code.
package net.minecraft.client.resources.language;

public class LanguageManager {
    /**
     * Always en_us here, where Minecraft reports the language chosen in the options.
     */
    private String selected = "en_us";

    public LanguageManager() {
    }

    public String getSelected() {
        return selected;
    }
}
