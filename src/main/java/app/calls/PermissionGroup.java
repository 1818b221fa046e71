package app.calls;

public final class PermissionGroup {
    public final String key;
    public final String label;
    public final String description;
    public final String[] permissions;
    /**
     * A passed array is stored as is, not copied. With no permissions, the array is empty, not
     * null.
     */
    public PermissionGroup(String key, String label, String description, String... permissions) {
        this.key = key;
        this.label = label;
        this.description = description;
        this.permissions = permissions;
    }
}
