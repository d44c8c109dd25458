/*
 * Splits a stream of text chunks into lines broken by CR or LF and hands each complete, non-empty
 * line to the listener on the calling thread. A piece after the last break is held and joined to
 * the start of the next chunk. For example, "AB" is held; then "C\r\nD" gives "ABC" and holds "D";
 * a later "\r\n" gives "D".
 */
package ru.lanlavex.dedalcontrol;

public class ResponseTokenizer {
    private String mIncompleteToken = "";
    private ResponseListener mListener = null;

    void tokenize(String response){
        String[] lines = response.split("[\r\n]+");
        boolean endedWithNewLine = response.endsWith("\r") || response.endsWith("\n");

        // A chunk made only of line breaks splits into no pieces, so the held piece is finished
        // here.
        if(lines.length == 0 && endedWithNewLine && !mIncompleteToken.isEmpty()){
            notifyListener(mIncompleteToken);
            mIncompleteToken = "";
        }

        for (int i = 0; i < lines.length; i++) {
            String token = lines[i];
            if(i == 0 && !mIncompleteToken.isEmpty()) {
                token = mIncompleteToken + token;
            }
            if(i == lines.length - 1){
                if(endedWithNewLine) {
                    notifyListener(token);
                    mIncompleteToken = "";
                }else {
                    mIncompleteToken = token;
                }
            }else if(!token.isEmpty()){
                // A chunk that starts with a line break splits into an empty first piece; with
                // nothing held, it is no line.
                notifyListener(token);
            }
        }
    }
    public interface ResponseListener{
        void onResponse(String response);
    }

    public void setResponseListener(ResponseListener listener){
        mListener = listener;
    }
    private void notifyListener(String response){
        if(mListener != null)
            mListener.onResponse(response);
    }
}
