package dev.leo.worldcraft.api;

import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.BlockVector;

/**
 * Fluent builder for a Worldcraft edit. Configure the context, the region and the
 * optional mask, then dispatch the operation. Every operation returns a future.
 */
public interface EditBuilder {

	/** The player on whose behalf the edit runs. */
	EditBuilder as(Player player);

	/** Bounds the edit to a world between two corners. */
	EditBuilder in(World world, BlockVector first, BlockVector second);

	/** Bounds the edit to a Worldcraft selection. */
	EditBuilder in(Selection selection);

	/** Optional mask: only blocks matching are affected. */
	EditBuilder mask(String patternOrNamedMask);

	/** Fill the region with a pattern. */
	CompletableFuture<EditResult> set(String pattern);

	/** Replace blocks matching `fromMask` with `toPattern`. */
	CompletableFuture<EditResult> replace(String fromMask, String toPattern);

	/**
	 * Paste the schematic {@code schematic} in {@code target} at {@code at}.
	 * @param ignoreAir true to skip air blocks
	 */
	CompletableFuture<EditResult> paste(String schematic, World target, BlockVector at, int rotation90, boolean ignoreAir);

	/** Undo the newest {@code count} edits of the caller's history. */
	CompletableFuture<EditResult> undo(int count);
}
