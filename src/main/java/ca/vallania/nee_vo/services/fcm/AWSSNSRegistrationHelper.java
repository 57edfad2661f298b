package ca.vallania.nee_vo.services.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers this device's push token as an Amazon SNS platform endpoint and keeps the endpoint ARN
 * in the AppInfo preferences.
 */
@SuppressWarnings("FieldCanBeLocal")
class AWSSNSRegistrationHelper {
    AmazonSNSClient mASNSClient;
    Context mContext;
    String mEndPointARN;
    String mToken;

    /**
     * The AWS keys are read from Firebase Remote Config at construction time. If the config has
     * not been fetched yet, these may be its default values.
     */
    public AWSSNSRegistrationHelper(Context context, String registrationToken){
        mContext = context;
        mToken = registrationToken;

        String AWSAccessKey = FirebaseRemoteConfig.getInstance().getString("AWSAccessKey");
        String AWSSecretKey = FirebaseRemoteConfig.getInstance().getString("AWSSecretKey");

        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(AWSAccessKey, AWSSecretKey);
        mASNSClient = new AmazonSNSClient(awsCredentials);
    }

    /**
     * Reads the stored ARN first. A null ARN means none has been saved yet, and an empty saved
     * value is treated the same way.
     */
    public Completable registerDeviceWithSNS(){
        // retrieve the endPointARN (if it exists) from the shared preferences.
        mEndPointARN = retrieveEndpointARN();

        // check the EndpointARN retrieved from the shared preferences
        // and creates a new EndpointARN if it doesn't exists.
        if(mEndPointARN == null){
            // A new endpoint is created with the current token, so there is nothing to validate.
            return CreateEndpointARN(mASNSClient, mToken);
        }

        // Validate the current EndpointARN and token.
        return checkEndpointARN(mASNSClient, mToken, mEndPointARN);
    }

    /** CreateEndpointARN
     * This method attempts to create a new endpoint in Amazon SNS given the registration token
     * provided by Google's FCM. If the create request throws an exception
     * indicating that the endpoint already exists, the ARN of the existing endpoint
     * is taken from the error message instead.
     * The resulting ARN is stored in the shared preferences.
     * @param client AWS Client.
     * @param token Firebase Cloud Messaging token.
     * @return Completable indicating the outcome of the request.
     */
    private Completable CreateEndpointARN(final AmazonSNSClient client, final String token){
        // The blocking SNS call runs on the io scheduler set below. It emits the ARN, which is
        // then saved through doOnSuccess.
        return Single.<String>create(emitter -> {
            String endpointArn;
            try {
                CreatePlatformEndpointRequest cpeRequest = new CreatePlatformEndpointRequest();
                cpeRequest.setToken(token);
                // Endpoints are created under this platform application ARN.
                cpeRequest.setPlatformApplicationArn("PLATFORM_APPLICATION_ARN");

                CreatePlatformEndpointResult cpeResult = client.createPlatformEndpoint(cpeRequest);
                endpointArn = cpeResult.getEndpointArn();
            }
            catch(InvalidParameterException ipe){
                String message = ipe.getErrorMessage();
                System.out.println("Exception message: " + message);

                // When SNS rejects the call because the token already has an endpoint, the
                // existing ARN is taken from the message. The match is case-insensitive only on
                // the T of Token.
                Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same [Tt]oken.*");
                Matcher m = p.matcher(message);

                if (m.matches()) {
                    // The regex has matched
                    endpointArn = m.group(1);
                }
                else {
                    // The regex did not match, unrecognized error.
                    // Cannot proceed with trying to create/update an ARN from that.
                    throw ipe;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                // Any other failure still emits success with an empty ARN. That empty value is
                // stored, and retrieveEndpointARN later reads it back as no ARN.
                endpointArn = "";
            }

            emitter.onSuccess(endpointArn);
        })
         .subscribeOn(Schedulers.io()) // Run in Backgroud thread
         .doOnSuccess(arn -> storeEndpointARN(arn) )  // Store the endPointARN
         .ignoreElement(); // when completed, ignore any emitted results and just forward onComplete
    }

    /** UpdateEndpointARN
     * This method attempts to update an existing Amazon SNS endpoint with the supplied token
     * and enables it.
     * @param client Amazon SNS Client
     * @param token Tokens from Google's Firebase Cloud Messaging
     * @param endpointArn ARN of the endpoint to update
     */
    private Completable updateEndpointARN(final AmazonSNSClient client, final String token, final String endpointArn){
        // Overwrites the endpoint's token and re-enables it with a single attribute set. The set
        // call blocks, so it runs on the io scheduler.
        return Completable.create(emitter -> {
            Map<String, String> attribs = new HashMap<>();
            attribs.put("Token", token);
            attribs.put("Enabled", "true");

            SetEndpointAttributesRequest request =
                    new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);

            client.setEndpointAttributes(request);

            emitter.onComplete();
        })
         .subscribeOn(Schedulers.io());
    }

    /**
     * This method checks with Amazon SNS to see if the endpoint exists, if the endpoint is enabled
     * and if the token matches against what we hold in the device for this app.
     * The possible outcomes from checking with SNS are:
     *  - Endpoint is enabled and the token matches.
     *  - Endpoint has the same token by it's not enabled.
     *  - Endpoint exists but it's associated with an invalid toke (this shouldn't happen)
     *  - Endpoint doesn't exists.
     * @param client Amazon SNS Client
     * @param token Tokens from Google's Firebase Cloud Messaging
     * @param endpointArn ARN of the endpoint to check
     * @return Completable indicating the outcome of the check and any update or creation.
     */
    private Completable checkEndpointARN(final AmazonSNSClient client, final String token, final String endpointArn){
        // Only NotFoundException is routed to onError here. Other exceptions thrown inside create
        // also end up as errors of this Single.
        return Single.<GetEndpointAttributesResult>create(emitter -> {
            GetEndpointAttributesResult endPointAttsResult;
            try{
                GetEndpointAttributesRequest request =
                        new GetEndpointAttributesRequest()
                        .withEndpointArn(endpointArn);

                endPointAttsResult = client.getEndpointAttributes(request);
                emitter.onSuccess(endPointAttsResult);
            }
            catch(NotFoundException nfe){
                // The endpoint doesn't exist at the moment.
                // This is no problem, we'll simply create one.
                emitter.onError(nfe);
            }
        })
            // Check whether the token matches and the endpoint is enabled
            .map(endPointAttsResult -> {
                // An update is needed when the stored token differs from the current one or when
                // Enabled is not "true". Missing attributes would throw here.
                boolean shouldUpdateEndpoint =
                        !endPointAttsResult.getAttributes().get("Token").equals(token)
                            || !endPointAttsResult.getAttributes().get("Enabled").equalsIgnoreCase("true");
                return shouldUpdateEndpoint;
            })
            // Execute the update (if necessary) when the EndpointAttribute result
            // indicates so.
            .flatMapCompletable(shouldUpdateEndpoint -> {
                if( shouldUpdateEndpoint ){
                    return updateEndpointARN(client, token, endpointArn);
                }
                else{
                    return Completable.complete();
                }
            })
            // If the endpoint doesn't exists, create a new one.
            .onErrorResumeNext( error -> {
                // Any errors other than 'not found' are thrown again.
                if(!(error instanceof NotFoundException)){
                    throw error;
                }
                // When the Endpoint does not exists:
                return CreateEndpointARN(client, token);
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * An empty stored value is turned into null so that callers have a single "absent" case to
     * check.
     */
    private String retrieveEndpointARN(){
        SharedPreferences prefs = mContext.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        String endPointARN = prefs.getString("amazon_endpoint_arn", "");
        if( endPointARN.isEmpty() ){
            Log.i("AWSSNSRegistration", "EndpointArn not found.");
            endPointARN = null;
        }
        return endPointARN;
    }

    /**
     * commit writes synchronously. That is acceptable here because this runs from doOnSuccess on
     * the io thread.
     */
    private void storeEndpointARN(String endPointARN){
        SharedPreferences prefs = mContext.getSharedPreferences("AppInfo",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("amazon_endpoint_arn", endPointARN);
        editor.commit();
    }
}
