package pl.priviza

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Singleton composable lambdas shared by the MainActivity composables. */
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * Each property wraps one fixed composable block in a runtime lambda object, and the whole
     * object is built once, the first time any member is read. Because the block in each one
     * captures nothing, callers get the same instance on every recomposition, so a parameter
     * comparison sees no change and the slot can be skipped. The Int key identifies the lambda's
     * group in the composition. It must stay unique within this object and stable across builds,
     * or the composer treats the content as a new group and drops any remembered state inside it.
     * The value false turns off the read tracking that the runtime uses to recompose callers when
     * a block is swapped through update. Nothing here swaps a block, so no caller needs that
     * invalidation. composableLambdaInstance is used rather than composableLambda because it needs
     * no Composer and so can run in a static initializer outside any composition.
     */
    internal val `lambda$_36306839`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-36306839, false, `ComposableSingletons$MainActivityKt$43`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * The cast is unchecked. The runtime lambda type implements the composable function arities up
     * to a fixed count, so the cast itself always succeeds. If the declared type, here ColumnScope
     * content, does not match the arity the wrapped INSTANCE actually implements, the failure
     * appears only when the lambda is invoked inside a composition, not when this object loads.
     * The receiver type fixes which layout slot this may be passed to. A ColumnScope block fits
     * only a content slot whose receiver is ColumnScope.
     */
    internal val `lambda$_103758618`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-103758618, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * A leading underscore in the property name stands for a minus sign in the key. This one holds
     * key -1150056041, and the name without the underscore repeats the digits exactly. Renaming a
     * property never changes its key, since only the first argument is passed to the runtime. Keep
     * name and key in step so a key in a composition trace can still be found by text search.
     */
    internal val `lambda$_1150056041`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1150056041, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A positive key has no underscore, as with 361044814 here. A RowScope block fits only slots
     * whose content lambda has a RowScope receiver, such as row-based content. Passing it where a
     * plain content lambda is expected does not compile, because Function3 is not Function2.
     */
    internal val `lambda$361044814`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(361044814, false, `ComposableSingletons$MainActivityKt$lambda$361044814$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$881613455`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(881613455, false, `ComposableSingletons$MainActivityKt$lambda$881613455$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$941883315`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(941883315, false, `ComposableSingletons$MainActivityKt$lambda$941883315$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$636797381`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(636797381, false, `ComposableSingletons$MainActivityKt$lambda$636797381$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$350789628`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(350789628, false, `ComposableSingletons$MainActivityKt$lambda$350789628$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The numeric suffix on the block class is unrelated to the key and to declaration order. Here
     * the suffix is 51 while the key is -741583171, so neither one can be derived from the other.
     */
    internal val `lambda$_741583171`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-741583171, false, `ComposableSingletons$MainActivityKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A Function2 block takes only the Composer and the changed-flags Int and has no layout
     * receiver. It fits plain content slots, and it cannot be used where RowScope or ColumnScope
     * content is required.
     */
    internal val `lambda$744791185`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(744791185, false, `ComposableSingletons$MainActivityKt$lambda$744791185$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$1903437927`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1903437927, false, `ComposableSingletons$MainActivityKt$lambda$1903437927$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1308330720`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1308330720, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_800255896`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-800255896, false, `ComposableSingletons$MainActivityKt$54`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$740490855`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(740490855, false, `ComposableSingletons$MainActivityKt$lambda$740490855$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_994457623`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-994457623, false, `ComposableSingletons$MainActivityKt$61`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1809238097`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1809238097, false, `ComposableSingletons$MainActivityKt$lambda$1809238097$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$995212285`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(995212285, false, `ComposableSingletons$MainActivityKt$lambda$995212285$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_854497093`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-854497093, false, `ComposableSingletons$MainActivityKt$56`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Keys are Int literals and must stay within Int range. This one, -2140424851, is close to
     * Int.MIN_VALUE of -2147483648, which has room for only about seven million more below it. A
     * larger literal would not compile as an Int argument.
     */
    internal val `lambda$_2140424851`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2140424851, false, `ComposableSingletons$MainActivityKt$38`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1475820508`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1475820508, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$426390098`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(426390098, false, `ComposableSingletons$MainActivityKt$lambda$426390098$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_64836468`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-64836468, false, `ComposableSingletons$MainActivityKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$631050382`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(631050382, false, `ComposableSingletons$MainActivityKt$lambda$631050382$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_807920572`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-807920572, false, `ComposableSingletons$MainActivityKt$55`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_2075555898`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2075555898, false, `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the second ColumnScope block. Along with the one at the top, it is the only
     * non-RowScope receiver here. Both must be passed to column-receiver slots, and swapping
     * either with a RowScope property would still compile only if the target slot's receiver type
     * changed to match.
     */
    internal val `lambda$_1193803305`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1193803305, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
    internal val `lambda$191172486`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(191172486, false, `ComposableSingletons$MainActivityKt$lambda$191172486$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1753659183`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1753659183, false, `ComposableSingletons$MainActivityKt$lambda$1753659183$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1998968862`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1998968862, false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1332580055`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1332580055, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1069121977`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1069121977, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1355129730`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1355129730, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$799095815`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(799095815, false, `ComposableSingletons$MainActivityKt$lambda$799095815$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The key -2145117879 sits even nearer the bottom of the Int range than the one above. The
     * magnitude of a key has no meaning to the runtime beyond equality, so keys close to the limit
     * behave like any other.
     */
    internal val `lambda$_2145117879`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2145117879, false, `ComposableSingletons$MainActivityKt$39`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1863841664`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1863841664, false, `ComposableSingletons$MainActivityKt$lambda$1863841664$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$110496837`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(110496837, false, `ComposableSingletons$MainActivityKt$lambda$110496837$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1157138489`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1157138489, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_267175797`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-267175797, false, `ComposableSingletons$MainActivityKt$40`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$84133610`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(84133610, false, `ComposableSingletons$MainActivityKt$lambda$84133610$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$1164382780`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1164382780, false, `ComposableSingletons$MainActivityKt$lambda$1164382780$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1557420738`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1557420738, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$797712609`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(797712609, false, `ComposableSingletons$MainActivityKt$lambda$797712609$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_797142198`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-797142198, false, `ComposableSingletons$MainActivityKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1083149951`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1083149951, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$2119444546`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2119444546, false, `ComposableSingletons$MainActivityKt$lambda$2119444546$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1027071747`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1027071747, false, `ComposableSingletons$MainActivityKt$lambda$1027071747$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The block classes are referred to through INSTANCE, so each block is itself a single shared
     * object. Wrapping it here adds the group key and the restart-group handling that a bare
     * function object would lack when called from composable code.
     */
    internal val `lambda$_1197424447`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1197424447, false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1172968136`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1172968136, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1524379071`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1524379071, false, `ComposableSingletons$MainActivityKt$lambda$1524379071$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1872039169`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1872039169, false, `ComposableSingletons$MainActivityKt$lambda$1872039169$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1313132222`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1313132222, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1288675911`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1288675911, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$281384763`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(281384763, false, `ComposableSingletons$MainActivityKt$lambda$281384763$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1908113884`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1908113884, false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1906105472`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1906105472, false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_871273598`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-871273598, false, `ComposableSingletons$MainActivityKt$58`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1790176836`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1790176836, false, `ComposableSingletons$MainActivityKt$lambda$1790176836$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1814633147`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1814633147, false, `ComposableSingletons$MainActivityKt$lambda$1814633147$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_428773502`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-428773502, false, `ComposableSingletons$MainActivityKt$47`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_380492913`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-380492913, false, `ComposableSingletons$MainActivityKt$44`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$714226373`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(714226373, false, `ComposableSingletons$MainActivityKt$lambda$714226373$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$738682684`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(738682684, false, `ComposableSingletons$MainActivityKt$lambda$738682684$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$598518598`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(598518598, false, `ComposableSingletons$MainActivityKt$lambda$598518598$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$622974909`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(622974909, false, `ComposableSingletons$MainActivityKt$lambda$622974909$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1736316266`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1736316266, false, `ComposableSingletons$MainActivityKt$lambda$1736316266$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$39655073`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(39655073, false, `ComposableSingletons$MainActivityKt$lambda$39655073$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_290827101`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-290827101, false, `ComposableSingletons$MainActivityKt$41`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_931343369`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-931343369, false, `ComposableSingletons$MainActivityKt$59`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1209300615`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1209300615, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1667655218`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1667655218, false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1352388432`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1352388432, false, `ComposableSingletons$MainActivityKt$lambda$1352388432$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Properties are initialized in declaration order when the object loads. None of them reads
     * another, so reordering the list or inserting a new entry anywhere changes nothing at
     * runtime. Any exception thrown while building one entry would fail the loading of the whole
     * object, so every later read of any member would fail too.
     */
    internal val `lambda$_2049790234`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2049790234, false, `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_85691071`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-85691071, false, `ComposableSingletons$MainActivityKt$57`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$1748836589`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1748836589, false, `ComposableSingletons$MainActivityKt$lambda$1748836589$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_187085269`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-187085269, false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$268378822`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(268378822, false, `ComposableSingletons$MainActivityKt$lambda$268378822$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_1385697545`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1385697545, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1773325305`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1773325305, false, `ComposableSingletons$MainActivityKt$lambda$1773325305$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1486528766`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1486528766, false, `ComposableSingletons$MainActivityKt$lambda$1486528766$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$918556543`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(918556543, false, `ComposableSingletons$MainActivityKt$lambda$918556543$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_21194142`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-21194142, false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_2095214944`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2095214944, false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_779922763`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-779922763, false, `ComposableSingletons$MainActivityKt$52`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1915867209`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1915867209, false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$2092303548`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2092303548, false, `ComposableSingletons$MainActivityKt$lambda$2092303548$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_477035372`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-477035372, false, `ComposableSingletons$MainActivityKt$48`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1612979818`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1612979818, false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1899776357`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1899776357, false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$1827218716`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1827218716, false, `ComposableSingletons$MainActivityKt$lambda$1827218716$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$2127035364`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2127035364, false, `ComposableSingletons$MainActivityKt$lambda$2127035364$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_2011689754`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2011689754, false, `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_405675029`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-405675029, false, `ComposableSingletons$MainActivityKt$46`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_1310092427`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1310092427, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1961289099`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1961289099, false, `ComposableSingletons$MainActivityKt$lambda$1961289099$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_325025498`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-325025498, false, `ComposableSingletons$MainActivityKt$42`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$128739410`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(128739410, false, `ComposableSingletons$MainActivityKt$lambda$128739410$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The block class with suffix 1 appears near the end of the list, with key -1007205036. This
     * is one more sign that list position, class suffix and key are independent, and each can
     * change without affecting the other two.
     */
    internal val `lambda$_1007205036`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1007205036, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1294001575`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1294001575, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_1861973798`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1861973798, false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$431626801`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(431626801, false, `ComposableSingletons$MainActivityKt$lambda$431626801$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_704317645`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-704317645, false, `ComposableSingletons$MainActivityKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_991114184`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-991114184, false, `ComposableSingletons$MainActivityKt$60`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$_1559086407`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1559086407, false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val `lambda$734514192`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(734514192, false, `ComposableSingletons$MainActivityKt$lambda$734514192$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_401430254`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-401430254, false, `ComposableSingletons$MainActivityKt$45`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$_1256199016`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1256199016, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * A new shared block added here needs a key that no other entry uses, a receiver type matching
     * its block's arity, and false for tracking unless the block is later swapped through update.
     */
    internal val `lambda$_2056421038`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2056421038, false, `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
