package jp.co.fenritia.hibiki.account.synchronize;

public class TinyAcct {

    private int accountId;

    private int primary;
    
    // bits 0-3: type, bits 4-7: status, bits 8-11: permit flag
    private int flags;

    /**
     * @return accountId
     */
    public int getAccountId() {
        return accountId;
    }

    /**
     * @param accountId セットする accountId
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    /**
     * @return whether the id is in a reserved range
     */
    public boolean isInvisible() {
        // An id in either of Acct's reserved ranges counts as invisible.
        return Acct.reservedMidRange.contains(this.accountId) || Acct.reservedGidRange.contains(this.accountId);
    }

    /**
     * @return primary
     */
    public int getPrimary() {
        return primary;
    }

    /**
     * @param primary セットする primary
     */
    public void setPrimary(int primary) {
        this.primary = primary;
    }

    public int getType() {
        return flags & 0x0f;
    }

    public void setType(int type) {
        // Each setter masks to 4 bits and clears only its own nibble. For example, setType(0x13)
        // stores 3.
        flags = (flags & ~0x0f) | (type & 0x0f);
    }

    public int getStatus() {
        return (flags & 0xf0) >> 4;
    }

    public void setStatus(int status) {
        // For example, setStatus(5) after setType(3) gives flags 0x53.
        flags = (flags & ~0xf0) | ((status & 0x0f) << 4);
    }

    public int getPermitFlag() {
        return (flags & 0xf00) >> 8;
    }

    public void setPermitFlag(int permitFlag) {
        flags = (flags & ~0xf00) | ((permitFlag & 0x0f) << 8);
    }

}
