// Stand-in for agendacalendarview's CalendarManager (refused by every registry here): the kinds of title row that
// AgendaCalendarView puts above each kind of event within a day.
package com.github.tibolte.agendacalendarview;

public class CalendarManager {

    /**
     * A title row is an event whose colour is one of these values (above the event type codes 1-15
     * that the app stores in an event's colour, see ScheduleActData.StrScheduleType). The order is
     * the order of the groups within a day.
     */
    public enum EventTypeTitle {
        SMART(101, 1, 4, 6),
        PROGRAM(102, 2, 5, 7),
        MANUAL(103, 3, 8, 15),
        REGULATION(104, 11),
        WEATHER(105, 10, 12),
        RESTRICTION(106, 9),
        MOISTURE(107, 13, 14);

        private final int value;
        private final int[] eventTypes;

        EventTypeTitle(int value, int... eventTypes) {
            this.value = value;
            this.eventTypes = eventTypes;
        }

        public int toValue() {
            return value;
        }

        /** The group of an event with this type code (its colour), or null for none. */
        public static EventTypeTitle forEventType(int eventType) {
            for (EventTypeTitle title : values()) {
                for (int type : title.eventTypes) {
                    if (type == eventType) {
                        return title;
                    }
                }
            }
            return null;
        }
    }
}
