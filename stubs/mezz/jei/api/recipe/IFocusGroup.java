// Replacement for JEI's IFocusGroup: the focuses a category's setRecipe is given; JEI's look-ups lay recipes out with the empty group.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    static IFocusGroup empty() {
        return new IFocusGroup() {};
    }
}
