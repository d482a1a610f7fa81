// Replacement for JEI's IRecipeTransferError: what a transfer handler returns when a transfer can't (or shouldn't) go on.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
}
