// Stand-in for the embedded Facebook client's dialog error; the stand-in's dialogs never fail to load.
package com.valvobex.facebook;

public class ValvobexDialogError extends Throwable {
}
