package galnofen.android.messaging;

/**
 * Sorting field and order for message find results.
 */
public class SortDescriptor {

	/**
	 * Find result sorting field.
	 */
	public enum Field {
		/**
		 * Message creation date.
		 */
		CreationDate
	}

	/**
	 * Find result sorting order.
	 */
	public enum Order {
		Ascending, Descending
	}

	private final Field field;
	private final Order order;

	public SortDescriptor(Field field, Order order) {
		this.field = field;
		this.order = order;
	}

	public Field getField() {
		return field;
	}

	public Order getOrder() {
		return order;
	}
}
