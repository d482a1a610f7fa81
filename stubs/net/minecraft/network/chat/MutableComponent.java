// Stand-in for Minecraft's MutableComponent (host, not rebuilt): a text with appended siblings; styles don't change its text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final Supplier<String> contents;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(Supplier<String> contents) {
        this.contents = contents;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Colour only: getString() (all that the host shows) is plain text, so nothing is kept. */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents.get());
        for (Component sibling : siblings) sb.append(sibling.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    /** The game's rule: %% is a percent sign; any other bad pattern or missing argument shows the raw text. */
    static String translate(String key, Object[] args) {
        String template = Language.getInstance().getOrDefault(key);
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(template);
        int last = 0;
        int next = 0;
        while (m.find()) {
            sb.append(template, last, m.start());
            last = m.end();
            if (m.group(1) == null && "%".equals(m.group(2))) {
                sb.append('%');
                continue;
            }
            if (!"s".equals(m.group(2))) return template;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) return template;
            Object arg = args[index];
            sb.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return sb.append(template.substring(last)).toString();
    }
}
