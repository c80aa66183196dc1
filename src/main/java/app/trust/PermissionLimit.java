/*
 * Pairs a permission type with a count and a limit, all set only by the constructor and read
 * through getters; the class itself never compares the count with the limit.
 */
package app.trust;

import java.io.Serializable;

import app.permission.PermissionType;

public class PermissionLimit implements Serializable {


    private PermissionType permissionType;
    private int count;
    private int limit;


    public PermissionLimit(PermissionType permissionType, int count, int limit) {
        this.permissionType = permissionType;
        this.count = count;
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }

    public int getCount() {
        return count;
    }
}
