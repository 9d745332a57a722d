package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;

/**
 * Base class for tasks that upload artifacts to the backend.
 */
public abstract class GradleUploadTask extends GradleTask {

    /**
     * Key used to name the submitted {@link RequestBody}.
     */
    public static final String KEY_MAPPING_FILE = "file";

    /**
     * Key used to represent the API token as part of the {@link RequestBody}.
     */
    public static final String KEY_API_TOKEN = "token";

    /**
     * Key used to represent the App ID on the {@link RequestBody}.
     */
    public static final String KEY_APP_ID = "app";

    /**
     * Key used to represent the build ID on the {@link RequestBody}.
     */
    public static final String KEY_BUILD_ID = "id";

    /**
     * HTTP header containing the application identifier.
     */
    public static final String HEADER_APP_ID = "X-EM-AID";

    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);

    private Property<String> appId = getObjects().property(String.class);

    private Property<String> apiToken = getObjects().property(String.class);

    private Property<String> urlSymbolUpload = getObjects().property(String.class);

    /**
     * A non-success status is passed to the handler rather than thrown, except 403, which fails
     * the task.
     */
    protected void executeUpload(String uploadUrl, RequestBody body,
                                 UploadResponse responseHandler) throws IOException, TaskException {
        logger.debug("Preparing request for task to " + uploadUrl);
        Request request = new Request.Builder()
            .url(uploadUrl)
            .addHeader(HEADER_APP_ID, appId.get())
            .post(body)
            .build();

        logger.debug("Executing HTTP call");
        OkHttpClient client = getDependencyInjectionProvider()
            .get()
            .getOkHttpClient();
        Call call = client.newCall(request);

        // try-with-resources closes the response and its body in every branch, so the handler must
        // finish reading the body before returning.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.debug("Response was not successful, status " + response.code());

                String error;
                // 403 means the token is rejected for this app; the message includes the app ID and
                // the token's last four characters, and apiToken must be set or get throws.
                if (responseCode == 403) {
                    error = PluginErrorMessages.getInvalidApiTokenError(appId.get(), apiToken.get());
                    logger.error(error);
                    throw new TaskException(error);
                }

                error = String.format("Skipping upload since upload service returned status code: %d", responseCode);
                // Only 4xx/5xx bodies are appended to the message; other non-success codes (e.g.
                // 3xx) report just the status.
                if (responseCode >= 400) {
                    ResponseBody errMsgBody = response.body();
                    if (errMsgBody != null) {
                        String errMsg = errMsgBody.string();
                        if (errMsg != null) {
                            logger.debug("Response raw body: " + errMsg);
                            error = String.format("%s error: %s", error, errMsg);
                        }
                    }
                }
                responseHandler.onError(error, responseCode);
            } else {
                logger.debug("Response was successful, status " + response.code());
                // The body may be null; the handler must handle that.
                responseHandler.onResponse(response.body());
            }
        }
    }

    @Input
    public Property<String> getApiToken() {
        return apiToken;
    }

    @Input
    public Property<String> getAppId() {
        return appId;
    }

    /**
     * Optional, so the task still validates when no custom upload URL is configured.
     */
    @Input
    @Optional
    public Property<String> getUrlSymbolUpload() {
        return urlSymbolUpload;
    }

    /**
     * Callback for executeUpload; onError receives the formatted message and raw status code.
     */
    public interface UploadResponse {
        void onResponse(ResponseBody body) throws IOException;

        void onError(String error, int statusCode);
    }
}
