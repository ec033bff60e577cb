/*
 * Holds small helpers used around the day screens. One group takes a state holder and a value and
 * writes the value into it, for a long, an int or a string state. The other group calls a
 * composable again (DayProductApp, DayResultCard, DayRow or DayWorkMetrics) with the arguments it
 * was given, the composer, and flag ints rebuilt from the ones passed in. Each call-again helper
 * ORs 1 into its first flags int and passes the result through updateChangedFlags. A second flags
 * int and the defaults mask, where present, are passed on without that bit added. No helper keeps
 * a field of its own: all state lives in the Compose holders and the composer passed in.
 */
package ru.dalvitra.driverassistant.product

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags

/**
 * Writes a Long into the holder through longValue. MutableLongState keeps the primitive, so this
 * write stores the Long without boxing it.
 */
private fun dayProductAppLambda4(state: MutableLongState, value: Long) {
    // The write goes through the Compose snapshot system, so composition code that reads longValue
    // sees the new value on its next read.
    state.longValue = value
}

/**
 * Int version of the setter above. It writes through intValue, so the Int is stored without
 * boxing.
 */
private fun dayProductAppLambda8(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Writes a String into whichever holder the caller passes. Each string setter below has this same
 * body and touches only its own argument, so two setters write to the same state only if they are
 * given the same holder.
 */
private fun dayProductAppLambda11(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Same body as the setter above; only the name differs. A change made to one string setter does
 * not carry over to the others.
 */
private fun dayProductAppLambda14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda17(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda20(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Accepts any String, including an empty one. Nothing here trims or checks the text before it
 * becomes the holder's value.
 */
private fun dayProductAppLambda26(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda29(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda32(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda35(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda38(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda41(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * If the holder comes from mutableStateOf with its default policy, writing a string equal to the
 * current one is not treated as a change of state.
 */
private fun dayProductAppLambda47(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda50(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda53(state: MutableState<String>, value: String) {
    state.value = value
}

private fun dayProductAppLambda56(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Calls DayProductApp again with each parameter in the order it was received. composer comes right
 * after onGenerateTaxReport in the call, although it sits near the end of this helper's own
 * parameter list. The two orders differ, so they have to be kept aligned by hand.
 */
private fun dayProductAppLambda113(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // changed or 1 sets bit 0 of the first flags int. For changed = 6 (binary 110) the value
    // becomes 7 (binary 111); for changed = 7 it stays 7. The result then goes through
    // updateChangedFlags before DayProductApp receives it.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Same forwarding as the helper above. The twenty app arguments are passed on untouched, so
 * DayProductApp gets the same snapshot and callback references this helper was given.
 */
private fun dayProductAppLambda66(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // changed1 goes through updateChangedFlags without the OR, so bit 0 of the second flags int
    // stays as the caller set it. For changed1 = 4, the value passed to updateChangedFlags is
    // still 4.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Another copy of the DayProductApp call-again helper with the same body. A new DayProductApp
 * parameter has to be added to this helper and to every sibling, in the same position each time.
 */
private fun dayProductAppLambda70_7(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // defaults is passed on as is, with no bit set or cleared. Only the first flags int is
    // changed.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * The callbacks take Any? parameters. Here the compiler checks only how many arguments each one
 * takes (one for onDeleteShift, six for onGenerateTaxReport), not the types of the values
 * DayProductApp later passes to them.
 */
private fun dayProductAppLambda71_10(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // selectedPeriod is passed on as the same Pair instance. Pair is read-only, so DayProductApp
    // cannot change the caller's period through this reference.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Same forwarding again. isChecking and isImportingImage are Booleans passed by value, so the
 * flags DayProductApp sees are fixed at the moment of this call.
 */
private fun dayProductAppLambda75(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // OR with 1 never overflows. A negative flags int keeps its sign bit: for changed = -2 the
    // result is -1, and for changed = 0 it is 1.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Identical to the DayProductApp helpers above. Keeping the argument lists the same matters
 * because a swapped pair of callbacks of the same shape, such as onSaveShift and onUpdateShift,
 * would still compile.
 */
private fun dayProductAppLambda81(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // onSaveShift and onUpdateShift both take three Any? values, so the compiler would not catch
    // these two lines being swapped. Their order must match DayProductApp's parameters.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Same body once more. onRefreshLicense, onOpenSupportEmail and onOpenMarketplace all take no
 * arguments, so their relative order in the call must also be checked by eye.
 */
private fun dayProductAppLambda83(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // onSaveAdjustment and onSaveExpense share the four-argument shape. Their positions in this
    // argument list decide which action DayProductApp runs for each.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Another copy that forwards the same parameters in the same order as the helpers above.
 */
private fun dayProductAppLambda86(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // onActivateLicenseKey, onResetTrialForDeveloper, onDeleteAccount, onAuthorizeYandex,
    // onSaveMileage, onImportReceiptImage and onImportReceiptText all take two Any? values. In
    // this block, position alone ties each of them to its DayProductApp parameter.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Same DayProductApp call-again body as the siblings above.
 */
private fun dayProductAppLambda88(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // The flag arithmetic here matches the siblings. For changed = 8 the first mask becomes 9, and
    // changed1 is passed through updateChangedFlags as received.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Same forwarding helper; snapshot is passed as the same ProductSnapshot reference.
 */
private fun dayProductAppLambda90(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // composer is passed to DayProductApp without changes, so the call runs in the composition the
    // caller is in.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * The last of the DayProductApp copies, with the same parameter order and the same flag handling
 * as the others.
 */
private fun dayProductAppLambda94(
    snapshot: ProductSnapshot,
    isChecking: Boolean,
    isImportingImage: Boolean,
    onActivateLicenseKey: (Any?, Any?) -> Unit,
    onResetTrialForDeveloper: (Any?, Any?) -> Unit,
    onSaveShift: (Any?, Any?, Any?) -> Unit,
    onUpdateShift: (Any?, Any?, Any?) -> Unit,
    onSaveAdjustment: (Any?, Any?, Any?, Any?) -> Unit,
    onDeleteAccount: (Any?, Any?) -> Unit,
    onSaveExpense: (Any?, Any?, Any?, Any?) -> Unit,
    onAuthorizeYandex: (Any?, Any?) -> Unit,
    onSaveMileage: (Any?, Any?) -> Unit,
    onImportReceiptImage: (Any?, Any?) -> Unit,
    onRefreshLicense: () -> Unit,
    onOpenSupportEmail: () -> Unit,
    onDeleteShift: (Any?) -> Unit,
    onImportReceiptText: (Any?, Any?) -> Unit,
    selectedPeriod: Pair<Long, Long>,
    onOpenMarketplace: () -> Unit,
    onGenerateTaxReport: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // As in each sibling, the two flags ints are rebuilt in separate updateChangedFlags calls, so
    // a change to one mask does not affect the other.
    DayProductApp(
        snapshot,
        isChecking,
        isImportingImage,
        onActivateLicenseKey,
        onResetTrialForDeveloper,
        onSaveShift,
        onUpdateShift,
        onSaveAdjustment,
        onDeleteAccount,
        onSaveExpense,
        onAuthorizeYandex,
        onSaveMileage,
        onImportReceiptImage,
        onRefreshLicense,
        onOpenSupportEmail,
        onDeleteShift,
        onImportReceiptText,
        selectedPeriod,
        onOpenMarketplace,
        onGenerateTaxReport,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults
    )
}

/**
 * Calls DayResultCard again with the same earnings object. DayResultCard takes a single flags int,
 * so only one mask is rebuilt here.
 */
private fun dayResultCardLambda1(
    earnings: DayEarnings,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // For changed = 2 the value passed to updateChangedFlags is 3. For changed = 3 it stays 3.
    DayResultCard(earnings, composer, updateChangedFlags(changed or 1))
}

/**
 * Calls DayRow again with the label and value it was given. Both are Strings, so swapping them
 * would compile and show the text in the wrong places.
 */
private fun dayRowLambda1(
    label: String,
    value: String,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // label comes before value here, matching this helper's own parameter order. The flags int
    // gets the same bit-0 OR as in the other helpers.
    DayRow(label, value, composer, updateChangedFlags(changed or 1))
}

/**
 * Has the same parameter list as the DayResultCard helper; only the called composable differs, so
 * the two are easy to mix up.
 */
private fun dayWorkMetricsLambda1(
    earnings: DayEarnings,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // earnings is passed on as the same DayEarnings reference. For changed = 0 the mask passed to
    // updateChangedFlags is 1.
    DayWorkMetrics(earnings, composer, updateChangedFlags(changed or 1))
}

// Rethrows the given throwable unchanged, without wrapping it.
private fun <T : Throwable> rethrow(t: Throwable): RuntimeException {
    // The function never returns normally. The RuntimeException return type lets a call site use
    // it inside a throw expression.
    throw t
}
