package co.raldevio.workspace

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import java.time.ZonedDateTime

/** A date, then a time, in Addis Ababa time; the pickers start one hour from now. [ctx] is the
 *  activity the dialogs show over. */
fun pickWhen(ctx: Context, onPick: (ZonedDateTime) -> Unit) {
    val base = ZonedDateTime.now(ADDIS).plusHours(1)
    // DatePickerDialog months are zero-based.
    DatePickerDialog(ctx, { _, y, m, d ->
        TimePickerDialog(ctx, { _, h, mi -> onPick(ZonedDateTime.of(y, m + 1, d, h, mi, 0, 0, ADDIS)) },
            base.hour, base.minute, true).show()
    }, base.year, base.monthValue - 1, base.dayOfMonth).show()
}
