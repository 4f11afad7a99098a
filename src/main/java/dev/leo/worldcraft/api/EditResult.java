/*
 * Immutable summary that edit futures complete with. refused() builds a result with id -1, zero
 * changed blocks and REFUSED status, and done() is true only for DONE.
 */
package dev.leo.worldcraft.api;

/** Summary of an edit operation. */
public record EditResult(
		int id,
		String kind,
		long changed,
		EditResult.Status status,
		String reason) {

	/** Outcome of an edit. */
	public enum Status {
		DONE,
		CANCELLED,
		REFUSED
	}

	/** Utility factory: an immediately rejected operation. */
	public static EditResult refused(String kind, String reason) {
		return new EditResult(
				-1, kind, 0, Status.REFUSED,
				reason);
	}

	public boolean done() {
		return status == Status.DONE;
	}
}
