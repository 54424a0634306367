// Small working replacement for the maker's common library (zhl.common): a request's result,
// whether it succeeded (getR) and its entity (getT).
package zhl.common.request;

public class AbsResult {
    private final boolean r;
    private final Object t;

    public AbsResult(boolean r, Object t) {
        this.r = r;
        this.t = t;
    }

    public boolean getR() {
        return r;
    }

    public Object getT() {
        return t;
    }
}
