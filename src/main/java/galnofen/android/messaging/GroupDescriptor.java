package galnofen.android.messaging;

/**
 * Grouping field for message find results.
 */
public class GroupDescriptor {

	/**
	 * Find result grouping field.
	 */
	public enum Field {
		/**
		 * Message conversation
		 */
		Conversation,

		/**
		 * Message source type.
		 */
		SourceType,

		/**
		 * Message target type.
		 */
		TargetType
	}

	private final Field field;

	public GroupDescriptor(Field field) {
		super();
		this.field = field;
	}

	public Field getField() {
		return field;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		GroupDescriptor that = (GroupDescriptor) o;

		// Enum constants are singletons, so identity comparison is exact; two descriptors with
		// null fields count as equal.
		return field == that.field;
	}

	@Override
	public int hashCode() {
		return (field != null ? field.hashCode() : 0);
	}
}
