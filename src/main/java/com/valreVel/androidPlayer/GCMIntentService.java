/*
 * Receives push messages through the GCM base service. On registration it hands the registration
 * id to GcmRegistrationTask. Each message is logged extra by extra, then its action, sku and info
 * extras are checked. Only a cancel action is acted on: info is parsed as JSON, and when its valid
 * flag is false the subscription is cancelled through MagicRadioSubscriptions, with an extra
 * broadcast for the MagicRadioSubscriptions.SKU product.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
    public GCMIntentService() {
        super( "YOUR_GCM_SENDER_ID" );
    }

    @Override
    protected void onRegistered( Context context, String regId ) {
        new GcmRegistrationTask( context, regId ).register();
    }

    @Override
    protected void onUnregistered( Context context, String regId ) {
    }

    @Override
    protected void onMessage( Context context, Intent intent ) {
        Log.d( "GCMIntentService", "Received message: " + intent );
        Bundle info = intent.getExtras();
        // Logs each extra's key, value and runtime class name.
        for ( String key : info.keySet() ) {
            Object x = info.get( key );
            Log.d( "GCMIntentService", String.format( "key [%s] = %s (%s)", key, x, x.getClass().getName() ) );
        }

        if ( !intent.hasExtra( "action" ) )
            return;
        String action = intent.getStringExtra( "action" );
        String sku = intent.getStringExtra( "sku" );
        String message = intent.getStringExtra( "info" );

        // All three extras must be non-empty. A message lacking any of them is logged as an error
        // and dropped.
        if ( TextUtils.isEmpty( action ) || TextUtils.isEmpty( sku ) || TextUtils.isEmpty( message ) ) {
            Log.e( "GCMIntentService", "missing key" );
            return;
        }

        if ( "cancel".equals( action ) ) {
            String orderId = null;
            boolean valid = false;
            // A parse failure is only logged. orderId then stays null if order_id was never read,
            // and valid keeps its false default.
            try {
                JSONObject jmessage = new JSONObject( message );
                orderId = jmessage.getString( "order_id" );
                valid = jmessage.getBoolean( "valid" );
            } catch ( Exception ex ) {
                Log.e( "GCMIntentService", "json error", ex );
            }

            if ( TextUtils.isEmpty( orderId ) ) {
                Log.e( "GCMIntentService", "missing order_id key" );
                return;
            }

            if ( !valid ) {
                // cancel!

                MagicRadioSubscriptions.cancel( context, sku, orderId, false );
                // The cancel call above runs for any sku, but the invalid-subscription broadcast
                // goes out only for MagicRadioSubscriptions.SKU.
                if (MagicRadioSubscriptions.SKU.equals(sku)) {
                    context.sendBroadcast( new Intent( "com.valreVel.androidPlayer.magicradio.subscription.invalid" ) );
                }

            }
        }
    }

    @Override
    protected void onDeletedMessages( Context context, int total ) {
    }

    @Override
    public void onError( Context context, String errorId ) {
        Log.d( "GCMIntentService", "Received error: " + errorId );
    }

    @Override
    protected boolean onRecoverableError( Context context, String errorId ) {
        Log.d( "GCMIntentService", "Received recoverable error: " + errorId );
        // Leaves the retry decision to the base class, after logging.
        return super.onRecoverableError( context, errorId );
    }
}
