package com.lanvolor.android.irene.tickets.gallery;

import com.lanvolor.android.irene.tickets.Ticket;

/**
 * What the panel does for one ticket.
 */
public interface TicketAction {
    /**
     * Reported to the server as the ordinal.
     */
    enum Status {Completed, Failed, Cancelled}

    void setListener(TicketActionListener listener);
    Ticket getTicket();
    /**
     * True when the ticket's aim already holds, e.g. an upgrade done before the reboot.
     */
    boolean matched();
    /**
     * True when the ticket carries what the action needs.
     */
    boolean verify();
    void release();
    void run();
}
