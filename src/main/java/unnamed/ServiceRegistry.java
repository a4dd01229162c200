/*
 * Builds Retrofit adapters for the server and holds one process-wide set of SDK components created
 * from a client configuration. init builds the singleton only on its first call; later calls, even
 * with another configuration, change nothing. The private constructor wires the components in
 * dependency order, and each one receives those created before it. The static getters read the
 * singleton and throw NullPointerException if init was never called. The public no-argument
 * constructor leaves every field null.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.TokenManager;
import com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.JwksManager;
import com.mirovel.mobile.sdk.android.library.model.ClientConfigFetcher;
import com.mirovel.mobile.sdk.android.library.model.ClientRegistrationManager;
import com.mirovel.mobile.sdk.android.library.model.EnrollmentClient;
import com.mirovel.mobile.sdk.android.library.model.AuthorizationManager;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public final class ServiceRegistry {
	/**
	 * Not final. intercept combines it with 0xAF to choose an offset: 0x7b & 0xAF = 0x2B, which is
	 * 43.
	 */
	private static int mask = 0x7b;

	/**
	 * Used for resource calls: it targets getResourceBaseUrl, uses the caller's converter, adds no
	 * request headers and turns adapter logging off.
	 */
	public static RestAdapter createAdapter(MirovelClientConfigModel clientConfiguration, OkClient client, Converter converter) {
		return new RestAdapter.Builder().setClient(client).setEndpoint(clientConfiguration.getResourceBaseUrl()).setConverter(converter).setLogLevel(RestAdapter.LogLevel.NONE).build();
	}

	/**
	 * Targets getBaseUrl with the default converter and adds three headers to every request. Their
	 * values are read from the captured configuration each time a request is made.
	 */
	public static RestAdapter createAdapter(MirovelClientConfigModel clientConfiguration, OkClient client) {
		return new RestAdapter.Builder().setClient(client).setEndpoint(clientConfiguration.getBaseUrl()).setLogLevel(RestAdapter.LogLevel.NONE).setRequestInterceptor(new RequestInterceptor() {
			private static final byte[] DATA = {
					'2', 0xffffffcd, 0xffffffcc, 0xfffffff3, 0xffffffdf, ',', ')', 0x1, 0xc, 0xc, 0xf, 0x5, 0xffffffce, 0x1e, '9', '\n', 0xffffffc7, '3', 0x19, 0x17, 0xb, 0x0, 0x10, 0x9, 0xffffffdf, ',', ')', 0x1, 0xc, 0xc, 0xf, 0x5, 0xffffffce, 0x1e, '9', '\n', 0xffffffc7, '&', '%', 0xb, 0x13, 0x10, 0xffffffff, 0x7, 0xd, 0x6, 0x17, 0xffffffdf, ',', ')', 0x1, 0xc, 0xc, 0xf, 0x5, 0xffffffce, 0x1e, '9', '\n', 0xffffffc7, '-', '&', 0xffffffff, 0x1d, 0xfffffffc, 0x13, 0xd, 0x5,
			};

			// Builds an obfuscated string from the byte deltas in DATA.
			private static String decode(int offset, int start, int length) {
				// The first output byte is 88-3*start, and each later byte adds DATA[position]-10.
				// Reading starts at DATA[47-offset], and the result is length+21 bytes long.
				int index = -1;
				int value = 88 - 3 * start;
				byte[] data = DATA;
				length += 21;
				int position = 46 - offset;
				byte[] result = new byte[length];
				// The decrement makes length the last index, so the loop returns right after
				// writing that byte and before reading past it.
				length--;
				while (true) {
					index++;
					position++;
					result[index] = (byte) value;
					if (index == length) {
						return new String(result, 0);
					}
					value = value + data[position] - 10;
				}
			}

			@Override
			public void intercept(RequestFacade facade) {
				facade.addHeader(decode(DATA[21], DATA[21], DATA[7]).intern(), clientConfiguration.getAppPlatform());
				facade.addHeader(decode(DATA[19], DATA[21], DATA[21] + 3).intern(), clientConfiguration.getAppIdentifier());
				// The header name offset is mask & 0xAF, which is 43 while mask keeps its initial
				// 0x7b.
				facade.addHeader(decode(mask & 0xAF, DATA[21], DATA[21]).intern(), clientConfiguration.getAppVersion());
			}
		}).build();
	}

	private JwksManager jwksManager;
	private ClientRegistrationManager clientRegistrationManager;
	private TokenManager tokenManager;
	private ClientConfigFetcher clientConfigFetcher;
	private AuthorizationManager authorizationManager;
	private EnrollmentClient enrollmentClient;
	private AuthenticationRequestHandler authenticationRequestHandler;

	public ServiceRegistry() {
	}

	/**
	 * The order matters: registration and token managers need jwksManager, the config fetcher
	 * needs registration, authorization needs the first three, enrollment needs authorization, and
	 * the authentication handler comes last. Moving a line up would pass a still-null field.
	 */
	private ServiceRegistry(MirovelClientConfigModel clientModel, Context context) {
		this.jwksManager = new JwksManager(clientModel, context);
		this.clientRegistrationManager = new ClientRegistrationManager(this.jwksManager, clientModel, context);
		this.tokenManager = new TokenManager(clientModel, this.jwksManager, context);
		this.clientConfigFetcher = new ClientConfigFetcher(clientModel, this.clientRegistrationManager);
		this.authorizationManager = new AuthorizationManager(this.tokenManager, this.clientRegistrationManager, clientModel, this.clientConfigFetcher);
		this.enrollmentClient = new EnrollmentClient(clientModel, this.clientRegistrationManager, this.tokenManager, this.authorizationManager, context);
		this.authenticationRequestHandler = new AuthenticationRequestHandler(clientModel, this.tokenManager, this.clientRegistrationManager, this.enrollmentClient);
	}

	/**
	 * Null until init runs. Every getter below dereferences it directly.
	 */
	private static ServiceRegistry instance;

	/**
	 * The first configuration and context win; a second init with other values is silently
	 * ignored.
	 */
	public static void init(MirovelClientConfigModel clientConfiguration, Context context) {
		if (instance == null) {
			instance = new ServiceRegistry(clientConfiguration, context);
		}
	}

	public static JwksManager getJwksManager() {
		return instance.jwksManager;
	}

	public static ClientRegistrationManager getClientRegistrationManager() {
		return instance.clientRegistrationManager;
	}

	public static TokenManager getTokenManager() {
		return instance.tokenManager;
	}

	public static ClientConfigFetcher getClientConfigFetcher() {
		return instance.clientConfigFetcher;
	}

	public static AuthorizationManager getAuthorizationManager() {
		return instance.authorizationManager;
	}

	public static EnrollmentClient getEnrollmentClient() {
		return instance.enrollmentClient;
	}

	public static AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return instance.authenticationRequestHandler;
	}
}
