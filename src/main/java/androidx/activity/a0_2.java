/*
 * A bound no-argument function over a b0_2 that calls c() on the receiver and returns the Unit
 * instance. c() rescans the registered entries and updates the platform callback registration when
 * the result changes, so each invoke brings b0_2's stored flag back in step with its entries.
 */
package androidx.activity;

import functional.NoArgFunction;
import lang.UnitValue;
import references.BoundReference;

public final class a0_2 extends BoundReference implements NoArgFunction {
    /**
     * Every branch below makes the same call, so l does not change the outcome.
     */
    public final int l;

    public a0_2(int kind, b0_2 receiver) {
        super(receiver);
        this.l = kind;
    }

    @Override
    public final Object invoke() {
        UnitValue unit = UnitValue.INSTANCE;
        b0_2 dispatcher = (b0_2) this.receiver;
        switch (this.l) {
            case 0:
                switch (this.l) {
                    case 0:
                        dispatcher.c();
                        return unit;
                    default:
                        dispatcher.c();
                        return unit;
                }
            default:
                switch (this.l) {
                    case 0:
                        dispatcher.c();
                        return unit;
                    default:
                        dispatcher.c();
                        return unit;
                }
        }
    }
}
