/*
 * Holds either a constant truth value or SQL text. When the constant is null, isTrue and isFalse
 * both return false.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

class SqlResult {
    Boolean constant;
    String sql;

    public SqlResult(boolean constant) {
        this.constant = constant;
    }

    public SqlResult(String sql) {
        this.sql = sql;
    }

    public boolean isTrue() {
        return constant != null && constant.booleanValue();
    }

    public boolean isFalse() {
        return constant != null && !constant.booleanValue();
    }
}
