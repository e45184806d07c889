// Stand-in for the embedded Facebook client's dialog error; the stand-in's authorize dialog fails to
// load only while ValvobexFacebook.offline is set.
package com.valvobex.facebook;

public class ValvobexDialogError extends Throwable {
}
