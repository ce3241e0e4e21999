package net.java.valnelio.jmdi.fblock;

import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.jmdi.service.CommFabric;

/**
 * Holds the client messages for other NCAPs until they collect them
 * with GetMessages.
 */
public class MessageQueueBlock extends FunctionBlock {

    public static final String OpIdListAllMessages = "ListAllMessages";
    public static final String OpIdGetMessages = "GetMessages";

    private Vector messages = new Vector();
    private short gettingMessagesPub = -1;

    public void configure(ArgArray configuration) throws Exception {
        super.configure(configuration);
        gettingMessagesPub = getPubIDFromName("gettingMessages");
    }

    public void addMessage(ArgArray message) {
        messages.addElement(message);
    }

    /**
     * ListAllMessages: "result" is all queued messages.
     * GetMessages ("arg1" a Vector holding the destination URL): announces
     * {"Dest"} on gettingMessages, so that blocks send what they hold for it,
     * then removes and returns the messages for that authority.
     */
    public ArgArray perform(String operationId, ArgArray arguments) throws Exception, OpException {
        ArgArray ret = new ArgArray();
        if (OpIdListAllMessages.equals(operationId)) {
            ret.put("result", messages.clone());
        } else if (OpIdGetMessages.equals(operationId)) {
            ValnelioId dest = new ValnelioId((String)arguments.getVector("arg1").elementAt(0));
            ArgArray note = new ArgArray();
            note.put(CommFabric.DEST, dest);
            publish(gettingMessagesPub, note);
            Vector result = new Vector();
            synchronized (messages) {
                for (int i = 0; i < messages.size(); i++) {
                    ArgArray msg = (ArgArray)messages.elementAt(i);
                    String auth = ((ValnelioId)msg.get(CommFabric.DEST)).getAuthority();
                    if (auth != null && auth.equals(dest.getAuthority())) {
                        result.addElement(msg);
                        messages.removeElementAt(i--);
                    }
                }
            }
            ret.put("result", result);
        } else {
            return super.perform(operationId, arguments);
        }
        return ret;
    }
}
