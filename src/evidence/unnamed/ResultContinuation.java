/*
 * Keeps the suspended state of a Decoder.decode call: invokeSuspend stores the resumed result,
 * sets the top bit of label and calls decode again with itself.
 */
package unnamed;

public final class ResultContinuation extends ContinuationBase {
    Object result;
    int label;
    Object L$0;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return Decoder.decode(null, this);
    }

    public ResultContinuation(CallerContinuation continuation) {
        super(continuation);
    }
}
