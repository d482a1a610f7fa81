// Replacement for GuideME's Guide: a guide whose pages are markdown files in a folder of the mods' assets; built, it is found by its id and opens on its start page.
package guideme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

public class Guide {
    private final ResourceLocation id;
    private final String folder;
    private final ResourceLocation startPage;
    private final GuideItemSettings itemSettings;

    private Guide(ResourceLocation id, String folder, ResourceLocation startPage, GuideItemSettings itemSettings) {
        this.id = id;
        this.folder = folder;
        this.startPage = startPage;
        this.itemSettings = itemSettings;
    }

    public static Builder builder(ResourceLocation id) {
        return new Builder(id);
    }

    public ResourceLocation getId() {
        return id;
    }

    /** The page the guide opens on. */
    public ResourceLocation getStartPage() {
        return startPage;
    }

    /** A page's markdown, read from assets/<page namespace>/<folder>/<page path> among the resources; null if absent. */
    public String getPageText(ResourceLocation page) {
        String path = "assets/" + page.getNamespace() + "/" + folder + "/" + page.getPath();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final ResourceLocation id;
        private String defaultNamespace;
        private String folder;
        private ResourceLocation startPage;
        private GuideItemSettings itemSettings;

        private Builder(ResourceLocation id) {
            this.id = id;
            this.defaultNamespace = id.getNamespace();
            this.folder = "guides/" + id.getNamespace() + "/" + id.getPath();
        }

        public Builder defaultNamespace(String defaultNamespace) {
            this.defaultNamespace = defaultNamespace;
            return this;
        }

        public Builder folder(String folder) {
            this.folder = folder;
            return this;
        }

        public Builder startPage(ResourceLocation startPage) {
            this.startPage = startPage;
            return this;
        }

        public Builder itemSettings(GuideItemSettings itemSettings) {
            this.itemSettings = itemSettings;
            return this;
        }

        /** Fails if the start page is not among the resources; the built guide is registered with GuideME. */
        public Guide build() {
            ResourceLocation page = startPage != null ? startPage : ResourceLocation.fromNamespaceAndPath(defaultNamespace, "index.md");
            Guide guide = new Guide(id, folder, page, itemSettings);
            if (guide.getPageText(page) == null) {
                throw new IllegalStateException("Guide " + id + ": start page " + page + " not found at assets/"
                        + page.getNamespace() + "/" + folder + "/" + page.getPath());
            }
            GuideME.register(guide);
            return guide;
        }
    }
}
