/*
 * Exposes AssignmentScreenKt.AssignmentScreen$goBack as a parameterless Function0: the constructor
 * captures the busy and editClosed flags, the back callback and the stage state, and each invoke
 * passes exactly those values on. The base class holds the target's name and JVM descriptor.
 */
package ru.dalvitra.driverassistant.product;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Function reference to the local goBack of AssignmentScreen.
final class GoBackReferenceB extends FunctionReferenceImpl implements Function0<Unit> {
    private final boolean busy;
    private final boolean editClosed;
    private final Function0<Unit> back;
    private final MutableState<String> stageDelegate;

    GoBackReferenceB(boolean busy, boolean editClosed, Function0<Unit> back, MutableState<String> stageDelegate) {
        // Zero arity fits Function0; the descriptor encodes two booleans, a Function0 and a
        // MutableState with a void result.
        super(0, Intrinsics.Kotlin.class, "goBack",
                "AssignmentScreen$goBack(ZZLkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;)V",
                0);
        this.busy = busy;
        this.editClosed = editClosed;
        this.back = back;
        this.stageDelegate = stageDelegate;
    }

    @Override
    public Unit invoke() {
        AssignmentScreenKt.AssignmentScreen$goBack(busy, editClosed, back, stageDelegate);
        // Returning Unit.INSTANCE meets the Function0<Unit> contract.
        return Unit.INSTANCE;
    }
}
