/*
 * Builds display strings from durations and from counts of seconds, splitting each into hours and
 * minutes (and seconds for `Duration`) by integer division.
 */
package app.cyravia.helper;

import android.view.View;

import gal.tic.gapp.elementos.Task;

import org.threeten.bp.Duration;

public class DurationFormatter {

        public static String formatPeriod(Duration p) {
        StringBuilder text = new StringBuilder();
        int segundos = (int) p.getSeconds();
        int horas = segundos / 3600;
        segundos -= 3600 * horas;
        int mins = segundos / 60;
        segundos -= mins * 60;

        // Positive durations get " - ", which the final `replaceAll` turns into spaces. Negative
        // ones keep "+". A `Duration` of 3725 s gives "  01h : 02m : 05s", and −65 s gives " + 00h
        // : 01m : 05s" because the minus signs inside "0-1" are also removed.
        String signo = p.isNegative() ? " + " : " - ";
        text.append(signo).append(horas > 9 || horas < -9 ? horas : "0" + horas).append("h : ")
                .append(mins > 9 || mins < -9 ? mins : "0" + mins).append("m : ")
                .append(segundos > 9 || segundos < -9 ? segundos : "0" + segundos).append(
                        "s");
        return text.toString().replaceAll("-", "");
    }
        public static String formatClock (int seconds)
    {
        StringBuilder text = new StringBuilder();
        int horas = seconds / 3600;
        // Seconds are dropped. For example, 3725 gives "01:02h".
        text.append(horas > 9 ? horas : "0" + horas).append(":");
        int mins = (seconds - horas * 3600) / 60;
        text.append(mins < 10 ? "0" + mins : mins).append("h");
        return text.toString();
    }

    public static String formatTaskDuration (Task task, View view)
    {
        StringBuilder text = new StringBuilder();
        text.append(" ");
        int horas = task.getDuration() / 3600;
        // Hours appear only when nonzero. For example, 3725 gives " 1h 2min " and 120 gives " 2min
        // ".
        if (horas != 0)
            text.append(horas).append("h ");
        int minutos = (task.getDuration() - horas * 3600) / 60;
        text.append(minutos).append("min ");

        return text.toString();
    }

    public static String formatDuration(int segundos) {
        StringBuilder text= new StringBuilder();
        int horas=segundos/3600;
        // 3725 gives "1h 2min", 3600 gives "1h 0min", and 120 gives " 2min" with a leading space.
        if(horas!=0){
            text.append(horas).append("h");}
        int mins=(segundos-horas*3600)/60;
        if(mins!=0){
            text.append(" ").append(mins).append("min");}
        else
        {   text.append(" ").append("0min");}
        return text.toString();
    }
}
