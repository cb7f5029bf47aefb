/*
 * Turns control messages of the online stream into changes on the event's model, then notifies the
 * user's listener. In every handled case the event call comes first, so the listener runs against
 * an already updated event. isCompatible restricts delivery to kinds 30 to 32. getListener lets
 * the dispatcher find and remove this receiver by the user's listener.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IEvent;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.impl.route.Control;
import com.gallato.subscription.lib.api.control.IControlsListener;
import com.gallato.subscription.lib.impl.gms.IOnlineDataGMSReceiver;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Applies the control messages (30 updated, 31 added, 32 deleted) to the event, then tells the listener. */
public class ControlsReceiver implements IOnlineDataGMSReceiver {

    private final IEvent event;

    private final IControlsListener listener;

    public ControlsReceiver(final IEvent event, final IControlsListener listener) {
        this.event = event;
        this.listener = listener;
    }

    /** {@inheritDoc} */
    public void onlineMessage(final DataOnlineMessage dataOnlineMessage) {
        IControl control;
        UUID controlId;
        switch (dataOnlineMessage.getKind()) {
        case 30:
            control = new Control(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            // The listener receives the control returned by updateControl, which may not be the
            // instance just decoded.
            control = this.event.updateControl(control);
            this.listener.updateControl(control);
            break;
        case 31:
            // On add, the decoded control is given to both the event and the listener, and any
            // return value of addControl is ignored.
            control = new Control(ByteBuffer.wrap(dataOnlineMessage.getBlob()));
            this.event.addControl(control);
            this.listener.addControl(control);
            break;
        case 32:
            // A delete reads only the object id of the message. No blob is decoded.
            controlId = dataOnlineMessage.getObjectId();
            this.event.deleteControl(controlId);
            this.listener.deleteControl(controlId);
            break;
        // Any other kind falls through without effect.
        default:
            break;
        }
    }

    /** {@inheritDoc} */
    public boolean isCompatible(final int kind) {
        return 30 == kind || 31 == kind || 32 == kind;
    }

    /** {@inheritDoc} */
    public Object getListener() {
        return this.listener;
    }
}
