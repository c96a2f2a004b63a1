package unnamed;

/**
 * A function of eight untyped arguments with an untyped result.
 */
public interface EightArgFunction extends Invoker {
    Object invoke(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8);
}
