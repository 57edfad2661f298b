/*
 * Sends the app's web service calls and picks which server each one goes to. Each public request
 * method builds an HttpPostMan for one service path, adds the stored login query's string as
 * credentials where the call needs them, and hands it to the private executePostman. That method
 * checks connectivity, sets the URL from getWsURL and maps the response code onto the ICallback.
 * The login query and the fallback deadline are static, so all instances share them. When the site
 * setting is neither 1 nor 2, a 302 or a transport error opens a one-minute fallback window, and
 * during it getWsURL returns the fallback URL.
 */
package ca.vallania.nee_vo.services;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.AccountQuery;
import ca.vallania.nee_vo.services.queries.ChangePasswordQuery;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.services.queries.RegisterPropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.queries.SendFillRequestQuery;
import ca.vallania.nee_vo.services.queries.TemporaryPasswordQuery;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.vallania.nee_vo.services.queries.UpdateUserQuery;
import ca.vallania.nee_vo.services.utils.Connectivity;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.util.PostManParam;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

/**
 * Instances differ only in their context and activity. The activity, when present, supplies the
 * site setting and shows the toasts, while all request state is static.
 */
public class WebProxy {

    /**
     * This base URL is used unless site 2 is chosen or a fallback window is open. The system
     * property webservice.base.url points it elsewhere, such as a local replacement service.
     */
    static final String WEBSERVICE_BASE_URL = System.getProperty("webservice.base.url", "https://ws.tank-monitor.example/neevoapp/v1/");
    /**
     * This fallback URL is used during a fallback window or when site 2 is chosen. The system
     * property webservice.fallback.url points it elsewhere.
     */
    static final String WEBSERVICE_FALLBACK_URL = System.getProperty("webservice.fallback.url", "https://telematics.tank-monitor.example:4432/v1.5/");
    /**
     * Added to SystemClock.elapsedRealtime, which counts from boot, so changing the wall clock
     * does not shorten or stretch a window.
     */
    static final int FALLBACK_MODE_DURATION = 60000; // 1 minute in ms
    private final Context context;
    /**
     * May be null through the first constructor. Then no toasts are shown and the site setting is
     * taken as 1, which pins every request to the base URL and keeps fallback off.
     */
    private final NeeVoActivity neeVoActivity;
    /**
     * Shared by every instance; null means no credentials are stored, and each credentialed method
     * reads it again when it is called.
     */
    private static LoginQuery loginQuery;
    /**
     * Deadline on the elapsedRealtime clock, shared by all instances; 0 means no window has been
     * opened yet.
     */
    private static Long fallbackModeUntil = 0L;

    /**
     * Lets the context used for the connectivity check differ from the activity that shows
     * messages.
     */
    public WebProxy(Context context, NeeVoActivity neeVoActivity) {
        this.context = context;
        this.neeVoActivity = neeVoActivity;
    }

    public WebProxy(NeeVoActivity activity) {
        this.context = activity;
        this.neeVoActivity = activity;
    }

    /**
     * True from the moment turnOnFallback sets the deadline until elapsedRealtime passes it, with
     * the deadline itself counted as inside. The initial 0 has always been passed, so this is
     * false before any window opens.
     */
    public synchronized static boolean isInFallbackMode() {
        return SystemClock.elapsedRealtime() <= fallbackModeUntil;
    }

    public static LoginQuery getLoginQuery() {
        return loginQuery;
    }

    public static void setLoginQuery(LoginQuery loginQueryParam) {
        loginQuery = loginQueryParam;
    }

    /**
     * Only checks that a login query is stored, not that the server accepts it.
     */
    public boolean isReadyToWork() {
        return null != loginQuery;
    }

    /**
     * Sends no stored credentials, so the third argument is empty. It sets shouldSkipFallBack, so
     * a 302 or transport error is reported to the callback instead of moving to the fallback
     * server.
     */
    public void createAccount(AccountQuery query, ICallback callback) {
        String queryString = query.queryString();
        final PostManParam param = new PostManParam();
        param.shouldSkipFallBack = true;
        executePostman(new HttpPostMan(queryString, "AccountService.svc/CreateUser", "", HttpPostMan.HTTPMethod.Post), callback, param);
    }

    /**
     * The query's string goes in the third argument, the slot that other calls fill with the
     * stored credentials. This method does not store the query, so setLoginQuery must be called
     * before any credentialed call can run.
     */
    public void login(LoginQuery query, ICallback callback) {
        String parameters = query.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/Login", parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    /**
     * Needs no stored credentials, like createAccount, but unlike it this call may move to the
     * fallback server.
     */
    public void sendTemporaryPassword(TemporaryPasswordQuery query, ICallback callback){
        String queryString = query.queryString();
        executePostman(new HttpPostMan(queryString, "AccountService.svc/SendTemporaryPassword", "", HttpPostMan.HTTPMethod.Post), callback);
    }

    /**
     * Like every credentialed method below, this throws MissingCredentialsException synchronously
     * when no login query is stored, before any toast or request. The request's own string goes
     * first and the credentials third.
     */
    public void changePassword(ChangePasswordQuery query, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(new HttpPostMan(queryString, "DataService.svc/ChangePassword", parameters, HttpPostMan.HTTPMethod.Post), callback);
    }

    public void updateUser(UpdateUserQuery query, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(new HttpPostMan(queryString, "DataService.svc/UpdateUser", parameters, HttpPostMan.HTTPMethod.Post), callback);
    }

    public void deleteAccountAndUser(ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/DeleteAccountAndUser/", parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    /**
     * Credentials are checked at call time. Unlike the Single version of getUserInfos, no
     * scheduler is set, so the request starts on whichever thread subscribes. A 409 also
     * completes, because executePostman passes it to onResult.
     */
    public Completable updateUser(UpdateUserQuery query) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        return Completable.create(subscriber -> updateUser(query, new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                subscriber.onComplete();
            }

            @Override
            public void onError(int responseCode) {
                // The code becomes the Error's message, so a 500 yields an Error whose message is
                // "500", and subscribers must parse it back to act on the value.
                subscriber.onError(new Error(String.valueOf(responseCode)));
            }
        }));
    }

    public void getUserInfos(ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/User", parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public Single<CallResponse> getUserInfos() throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        // Credentials are checked when this method is called, not when subscribed. The request
        // itself is started on the main thread, where the delayed connectivity retry can run.
        return Single.<CallResponse>create(subscriber -> getUserInfos(new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                subscriber.onSuccess(response);
            }

            @Override
            public void onError(int responseCode) {
                subscriber.onError(new Error(String.valueOf(responseCode)));
            }
        })).subscribeOn(AndroidSchedulers.mainThread());

    }

    public void updateRegistrationIdAndLanguage(UpdateRegistrationIdAndLanguageQuery query, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(new HttpPostMan(queryString, "DataService.svc/UpdateRegistrationIdAndLanguage", parameters, HttpPostMan.HTTPMethod.Post), callback);
    }

    public void registerPropaneDevice(RegisterPropaneDeviceRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(new HttpPostMan(queryString, "DataService.svc/RegisterPropaneDevice", parameters, HttpPostMan.HTTPMethod.Post), callback);
    }

    /**
     * This and the following id-based methods append the id to the service path as given, without
     * encoding, so the caller must pass a value that is valid in a URL path.
     */
    public void getPropaneDeviceAuthorizations(String deviceId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GetPropaneDeviceAuthorizations/"+deviceId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void revokePropaneDeviceAuthorization(String authorizationPropaneDeviceId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/RevokePropaneDeviceAuthorization/"+authorizationPropaneDeviceId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void generateAccessAuthorizationVoucher(String deviceId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GenerateAccessAutorizationVoucher/"+deviceId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void deletePropaneDevice(String deviceId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/DeletePropaneDevice/"+deviceId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void getAllDisplayPropaneDevices(ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GetAllDisplayPropaneDevices", parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void getPropaneLevels(String deviceId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GetPropaneLevels/"+deviceId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void getPropaneDeviceDetails(String deviceId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GetPropaneDeviceDetails/"+deviceId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    /**
     * The file name is appended to the path unencoded, just like the device ids.
     */
    public void getImage(String fileName, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GetImage/"+fileName, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void updatePropaneDevice(UpdatePropaneDeviceRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(new HttpPostMan(queryString, "DataService.svc/UpdatePropaneDevice", parameters, HttpPostMan.HTTPMethod.Post), callback);
    }

    public void sendFillRequest(SendFillRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(new HttpPostMan(queryString, "DataService.svc/SendFillRequest", parameters, HttpPostMan.HTTPMethod.Post), callback);
    }

    public void getCompanyCampaigns(String propaneDeviceId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GetCompanyCampaigns/"+propaneDeviceId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void getDealerDetails(String dealerId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/GetDealerDetails/"+dealerId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    public void updateCampaignClickCount(String campaignId, ICallback callback) throws MissingCredentialsException {
        if(null == loginQuery) throw new MissingCredentialsException();
        String parameters = loginQuery.queryString();
        executePostman(new HttpPostMan("", "DataService.svc/UpdateCampaignClickCount/"+campaignId, parameters, HttpPostMan.HTTPMethod.Get), callback);
    }

    /**
     * Uses a fresh PostManParam with its default fields and marks the call as a first attempt.
     */
    public <T> void executePostman(HttpPostMan httpPostMan, ICallback callback) {
        executePostman(httpPostMan, callback, false, new PostManParam());
    }

    public <T> void executePostman(HttpPostMan httpPostMan, ICallback callback, PostManParam postManParam) {
        executePostman(httpPostMan, callback, false, postManParam);
    }

    /**
     * Runs at most two connectivity checks, about 2.5 s apart, and then fires the request. On a
     * response, each branch ends by notifying the postman's monitor. In a fallback branch the
     * monitor is notified without any callback.
     */
    private <T> void executePostman(final HttpPostMan postman, final ICallback callback, Boolean retry, PostManParam param) {
        // Connectivity is checked before every attempt, including the delayed one.
        if(! Connectivity.isConnected(context)){
            if(retry){
                if (null != neeVoActivity) {
                    Toast.makeText(neeVoActivity, String.format("%s:%s",
                            neeVoActivity.getResources().getString(R.string.service_unavailable),
                            neeVoActivity.getResources().getString(R.string.webproxy_error_1)), Toast.LENGTH_SHORT).show();
                }
                // Here 400 means no connection, not an answer from the server. A transport error
                // that does not fall back reports the same code.
                callback.onError(400);
            } else  {
                // Try once more after a short delay before reporting the connection as unavailable
                new CountDownTimer(2500, 1000) {

                    // Ticks are ignored, and only onFinish, about 2.5 s after start, matters. It
                    // passes true, so a second failed check reports the error instead of starting
                    // another timer.
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        executePostman(postman, callback, true, param);
                    }
                }.start();
            }
        }
        else {
            // The URL is picked when the request runs, not when the postman was built, so a window
            // opened by an earlier request already applies.
            postman.setURL(getWsURL());
            postman.execute(new HttpPostMan.ResponseListener<T>(){
                @Override
                public void onResponse(CallResponse response) {
                    // The callback receives 200 and 409 as results and other codes as errors. 302
                    // and 404 get the special handling below.
                    switch(response.getResponseCode()){

                        case HttpURLConnection.HTTP_OK:
                            callback.onResult(response);
                            break;
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            // Requests with shouldSkipFallBack never switch servers. They show
                            // the unavailable message and report the code to the caller.
                            if (param.shouldSkipFallBack  || ! turnOnFallback()) {
                                if (null != neeVoActivity) {
                                    Toast.makeText(neeVoActivity, String.format("%s:%s",
                                            neeVoActivity.getResources().getString(R.string.service_unavailable),
                                            neeVoActivity.getResources().getString(R.string.webproxy_error_2)), Toast.LENGTH_SHORT).show();
                                }
                                callback.onError(response.getResponseCode());
                            } else {
                                // turnOnFallback has just opened a window with a site setting
                                // other than 1 or 2, so getWsURL now returns the fallback URL. The
                                // callback is not called in this branch.
                                postman.setURL(getWsURL());
                                postman.setRetry(true);
                            }
                            break;
                        // A 409 counts as a result, so onResult handlers must check the response
                        // code before reading the response as a success.
                        case HttpURLConnection.HTTP_CONFLICT:
                            callback.onResult(response);
                            break;
                        // A 404 only shows the update message; the callback receives neither
                        // onResult nor onError.
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            showMustUpdateMessage();
                            break;
                        // Any other code, such as 500 or 401, reaches onError unchanged.
                        default:
                            callback.onError(response.getResponseCode());
                            break;
                    }
                    // Wake up any thread waiting on this request
                    synchronized (postman){
                        postman.notify();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // turnOnFallback is skipped when shouldSkipFallBack is set, so those requests
                    // never open a window.
                    if (param.shouldSkipFallBack ||  ! turnOnFallback()) {
                        if(null != neeVoActivity) {
                            Toast.makeText(neeVoActivity, String.format("%s:%s",
                                    neeVoActivity.getResources().getString(R.string.service_unavailable),
                                    neeVoActivity.getResources().getString(R.string.webproxy_error_3)), Toast.LENGTH_SHORT).show();
                        }
                        // No answer came, as when the device has no connection.
                        callback.onError(400);
                    } else {
                        // A transport error is handled like a 302. It either opens a fallback
                        // window and re-targets this request, or it shows the unavailable message
                        // and reports the error.
                        postman.setURL(getWsURL());
                        postman.setRetry(true);
                    }
                    synchronized (postman){
                        postman.notify();
                    }
                }
            });
        }
    }

    /**
     * Shows nothing when there is no activity.
     */
    private void showMustUpdateMessage() {
        if(null != neeVoActivity) {
            Toast.makeText(neeVoActivity, R.string.must_update, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With setting 3 and a window open, this returns the fallback URL. Once the minute passes, it
     * returns the base URL again, with no other call needed. Without an activity the setting is 1,
     * so the result is always the base URL.
     */
    private synchronized String getWsURL() {
        int webSiteToUse = (null != neeVoActivity) ?
                neeVoActivity.getNeeVoApplication().getWebsiteToUse() : 1;
        Log.d("WebProxy", String.format("The WebsiteToUse is (%d).", webSiteToUse));
        // 1 forces the base URL, 2 forces the fallback URL, anything else follows the fallback mode
        switch (webSiteToUse){
            case 2:
                return WEBSERVICE_FALLBACK_URL;
            case 1:
                return WEBSERVICE_BASE_URL;
            default:
                if (! isInFallbackMode()) {
                    return WEBSERVICE_BASE_URL;
                }
                return WEBSERVICE_FALLBACK_URL;
        }
    }

    /**
     * Opens a window only when the site setting is neither 1 nor 2 and no window is open. A
     * failure on the fallback server during its window is therefore reported to the callback and
     * does not trigger another move.
     */
    private synchronized boolean turnOnFallback(){
        int webSiteToUse = (null != neeVoActivity) ?
                neeVoActivity.getNeeVoApplication().getWebsiteToUse() : 1;
        if (webSiteToUse == 1 || webSiteToUse == 2)
        {
            return false;
        }
        if (isInFallbackMode()) {
            return false;
        }

        // If elapsedRealtime is 100000, the deadline becomes 160000, and isInFallbackMode stays
        // true until the clock reaches 160001.
        fallbackModeUntil = SystemClock.elapsedRealtime() + FALLBACK_MODE_DURATION;
        Log.d("WebProxy", String.format("Fallback mode enabled for %d seconds.", FALLBACK_MODE_DURATION));
        return true;
    }
}
