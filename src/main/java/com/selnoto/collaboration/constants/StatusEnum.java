/*
 * Lists six statuses, each paired with a fixed integer code from 0 to 5 that follows the
 * declaration order.
 */
package com.selnoto.collaboration.constants;

public enum StatusEnum {
    ADDED(0), RENAMED_TO(1), MODIFIED(2), DELETED(3), ACTIVE(4), INACTIVE(5);

    private int code;

    StatusEnum(int c) {
        code = c;
    }

    public int getCode() {
        return code;
    }
}
