/*
 * Builds the edit operation for pasting a clipboard at offset o into target, with its block source
 * created fresh by a supplier. Entity work is attached only when there are entities to paste or
 * clear is set. That work can scan the target and remove every entity found, spawn the clipboard's
 * entity copies, or both, and its note describes either action.
 */
package dev.leo.worldcraft.paper;

import dev.leo.worldcraft.Worldcraft;
import dev.leo.worldcraft.edit.Clipboard;
import dev.leo.worldcraft.edit.PasteSource;
import dev.leo.worldcraft.entity.EntityCopy;
import dev.leo.worldcraft.region.Box;

import java.util.List;

import org.bukkit.World;

/** Builds paste operations. */
public final class PasteOp {
	private PasteOp() {}

	/** {@code clear} also removes the entities of the target area, so the pasted ones arrive alone. */
	public static Edits.Op of(Worldcraft plugin, World world, Clipboard clip, int[] o,
			Box target, boolean air, boolean entities, boolean clear) {
		var blocks = plugin.edits().blocks();
		Edits.Op op = new Edits.Op("paste", clip.size() + (air ? " with air" : ""),
				world, target, clip.volume(),
				() -> new PasteSource(clip, o[0], o[1], o[2], air, blocks::isAir, blocks),
				clip.distinct(), null);
		// When entities is false the list is empty, and only clear can still add entity work.
		var ents = entities ? clip.entitiesAt(o[0], o[1], o[2]) : List.<EntityCopy>of();
		// With no entities to paste and no clearing requested, the plain block operation is
		// returned.
		if (ents.isEmpty() && !clear) return op;
		dev.leo.worldcraft.config.Messages msg = plugin.messages();
		java.util.List<dev.leo.worldcraft.entity.EntityStage.Item> items =
				ents.stream().map(e -> new dev.leo.worldcraft.entity.EntityStage.Item(null, e)).toList();
		// The two notes are joined with a space only when both are present; for example, 3
		// entities with clear gives the add note, a space, then the clear note.
		String note = (ents.isEmpty() ? "" : msg.text("note-entities-add", "count", Edits.fmt(ents.size())))
				+ (clear ? (ents.isEmpty() ? "" : " ") + msg.text("note-entities-clear") : "");
		return op.with(new Edits.EntityWork(
				clear ? (w, sink, max, b) -> new dev.leo.worldcraft.entity.EntityStage.Scan(
						w, target, e -> true, true, max, sink) : null,
				ents.isEmpty() ? null : (w, sink, max, b) -> new dev.leo.worldcraft.entity.EntityStage.Spawn(
						w, () -> items, sink),
				ents.size(), ents.isEmpty() ? java.util.Set.of() : clip.entityTypes(), note));
	}
}
