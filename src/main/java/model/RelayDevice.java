/*
 * Plain data holder for one stored relay board, saved and restored field by field as JSON by
 * BlueSwitchHelper. Identity is the address alone: equals and hashCode ignore names, password and
 * labels, so two entries with the same address match even when everything else differs.
 */
package model;

/**
 * A stored relay board: its advertised name, the name shown for it, its address, the password
 * sent with every command, how many relays it has and the label of each relay.
 */
public class RelayDevice {

    /**
     * defaultName and address have no setters, so they stay as constructed, while name can be
     * changed.
     */
    private String defaultName;
    private String name;
    private String address;
    /**
     * Password of a new device, also kept when a stored entry has none.
     */
    private String password = "12345678";
    /**
     * A stored entry without a count also falls back to 8, matching the eight label fields.
     */
    private int relayCount = 8;
    /**
     * Labels start as empty strings rather than null, so a new device saves them as empty strings.
     */
    private String relay1Name = "";
    private String relay2Name = "";
    private String relay3Name = "";
    private String relay4Name = "";
    private String relay5Name = "";
    private String relay6Name = "";
    private String relay7Name = "";
    private String relay8Name = "";

    public RelayDevice(String defaultName, String name, String address) {
        this.defaultName = defaultName;
        this.name = name;
        this.address = address;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRelayCount() {
        return relayCount;
    }

    public void setRelayCount(int relayCount) {
        this.relayCount = relayCount;
    }

    public String getRelay1Name() {
        return relay1Name;
    }

    public void setRelay1Name(String relay1Name) {
        this.relay1Name = relay1Name;
    }

    public String getRelay2Name() {
        return relay2Name;
    }

    public void setRelay2Name(String relay2Name) {
        this.relay2Name = relay2Name;
    }

    public String getRelay3Name() {
        return relay3Name;
    }

    public void setRelay3Name(String relay3Name) {
        this.relay3Name = relay3Name;
    }

    public String getRelay4Name() {
        return relay4Name;
    }

    public void setRelay4Name(String relay4Name) {
        this.relay4Name = relay4Name;
    }

    public String getRelay5Name() {
        return relay5Name;
    }

    public void setRelay5Name(String relay5Name) {
        this.relay5Name = relay5Name;
    }

    public String getRelay6Name() {
        return relay6Name;
    }

    public void setRelay6Name(String relay6Name) {
        this.relay6Name = relay6Name;
    }

    public String getRelay7Name() {
        return relay7Name;
    }

    public void setRelay7Name(String relay7Name) {
        this.relay7Name = relay7Name;
    }

    public String getRelay8Name() {
        return relay8Name;
    }

    public void setRelay8Name(String relay8Name) {
        this.relay8Name = relay8Name;
    }

    @Override
    public boolean equals(Object o) {
        // True only when both addresses are present and hold the same string; a device with a null
        // address equals nothing.
        return o instanceof RelayDevice && address != null && address.equals(((RelayDevice) o).address);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal devices share a hash; a null address hashes to
        // 0.
        return address == null ? 0 : address.hashCode();
    }
}
