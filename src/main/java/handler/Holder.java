package handler;

/** Holds the object a posted result is delivered to. */
public class Holder {
    public Object target;

    public Holder(Object target) {
        this.target = target;
    }
}
