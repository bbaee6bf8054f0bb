package galnofen.android.virtualitem;

/**
 * Type of a {@link VirtualItem}: a consumable can be bought again once used,
 * a non-consumable is owned once for good.
 */
public enum VirtualItemType {
    Consumable,
    NonConsumable
}
