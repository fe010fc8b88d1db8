/*
 * Holds one parsed setting as plain fields; SettingUtil's lookups return it, and the tests check
 * every getter against the bundled settings document, such as id loop_record with send 0x200A and
 * response 0x300A.
 */
package app.settings;

import java.util.List;

/**
 * One set of the settings document: its id, name, hex commands, UI type and value list.
 */
public class SettingItem {
    private final String id;
    private final String name;
    private final long cmd_send;
    private final long cmd_resp;
    private final String ui_type;
    private final List<String> values;

    public SettingItem(String id, String name, long cmd_send, long cmd_resp, String ui_type, List<String> values) {
        this.id = id;
        this.name = name;
        this.cmd_send = cmd_send;
        this.cmd_resp = cmd_resp;
        this.ui_type = ui_type;
        // The list reference is kept as passed, so later changes by the caller show through
        // getValues.
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getCmdSend() {
        return cmd_send;
    }

    public long getCmdResp() {
        return cmd_resp;
    }

    public String getUiType() {
        return ui_type;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // Commands print as uppercase hex with no prefix, so 0x200A appears as 200A.
        return "SettingItem{id=" + id + ", name=" + name + ", cmd_send=" + Long.toHexString(cmd_send).toUpperCase()
                + ", cmd_resp=" + Long.toHexString(cmd_resp).toUpperCase() + ", ui_type=" + ui_type + ", values=" + values + "}";
    }
}
