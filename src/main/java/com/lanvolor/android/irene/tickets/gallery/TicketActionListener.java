/*
 * A TicketAction calls this when its ticket ends, passing the status and an error text.
 */
package com.lanvolor.android.irene.tickets.gallery;

import com.lanvolor.android.irene.tickets.Ticket;

public interface TicketActionListener {
    void onFinish(Ticket ticket, TicketAction.Status status, String error);
}
