/*
 * Holds a client name with summed total and used credit counts.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeTypeMarker

@RuntimeTypeMarker
class CreditMoment(var clientName:String = "", var total:Int = 0, var used:Int = 0)
