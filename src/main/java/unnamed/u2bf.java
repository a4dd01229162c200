package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.TokenManager;
import com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.JwksManager;
import com.mirovel.mobile.sdk.android.library.model.ClientConfigFetcher;
import com.mirovel.mobile.sdk.android.library.model.ClientRegistrationManager;
import com.mirovel.mobile.sdk.android.library.model.EnrollmentClient;
import com.mirovel.mobile.sdk.android.library.model.u2cf;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public final class u2bf {
	private static int mask = 0x7b;

	public static RestAdapter createAdapter(MirovelClientConfigModel clientConfiguration, OkClient client, Converter converter) {
		return new RestAdapter.Builder().setClient(client).setEndpoint(clientConfiguration.getResourceBaseUrl()).setConverter(converter).setLogLevel(RestAdapter.LogLevel.NONE).build();
	}

	public static RestAdapter createAdapter(MirovelClientConfigModel clientConfiguration, OkClient client) {
		return new RestAdapter.Builder().setClient(client).setEndpoint(clientConfiguration.getBaseUrl()).setLogLevel(RestAdapter.LogLevel.NONE).setRequestInterceptor(new RequestInterceptor() {
			private static final byte[] DATA = {
					'2', 0xffffffcd, 0xffffffcc, 0xfffffff3, 0xffffffdf, ',', ')', 0x1, 0xc, 0xc, 0xf, 0x5, 0xffffffce, 0x1e, '9', '\n', 0xffffffc7, '3', 0x19, 0x17, 0xb, 0x0, 0x10, 0x9, 0xffffffdf, ',', ')', 0x1, 0xc, 0xc, 0xf, 0x5, 0xffffffce, 0x1e, '9', '\n', 0xffffffc7, '&', '%', 0xb, 0x13, 0x10, 0xffffffff, 0x7, 0xd, 0x6, 0x17, 0xffffffdf, ',', ')', 0x1, 0xc, 0xc, 0xf, 0x5, 0xffffffce, 0x1e, '9', '\n', 0xffffffc7, '-', '&', 0xffffffff, 0x1d, 0xfffffffc, 0x13, 0xd, 0x5,
			};

			// Builds an obfuscated string from the byte deltas in DATA.
			private static String decode(int offset, int start, int length) {
				int index = -1;
				int value = 88 - 3 * start;
				byte[] data = DATA;
				length += 21;
				int position = 46 - offset;
				byte[] result = new byte[length];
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
				facade.addHeader(decode(mask & 0xAF, DATA[21], DATA[21]).intern(), clientConfiguration.getAppVersion());
			}
		}).build();
	}

	private JwksManager u141dComponent;
	private ClientRegistrationManager u2cbComponent;
	private TokenManager auxComponent;
	private ClientConfigFetcher u2caComponent;
	private u2cf u2cfComponent;
	private EnrollmentClient u2ceComponent;
	private AuthenticationRequestHandler ifComponent;

	public u2bf() {
	}

	private u2bf(MirovelClientConfigModel clientModel, Context context) {
		this.u141dComponent = new JwksManager(clientModel, context);
		this.u2cbComponent = new ClientRegistrationManager(this.u141dComponent, clientModel, context);
		this.auxComponent = new TokenManager(clientModel, this.u141dComponent, context);
		this.u2caComponent = new ClientConfigFetcher(clientModel, this.u2cbComponent);
		this.u2cfComponent = new u2cf(this.auxComponent, this.u2cbComponent, clientModel, this.u2caComponent);
		this.u2ceComponent = new EnrollmentClient(clientModel, this.u2cbComponent, this.auxComponent, this.u2cfComponent, context);
		this.ifComponent = new AuthenticationRequestHandler(clientModel, this.auxComponent, this.u2cbComponent, this.u2ceComponent);
	}

	private static u2bf instance;

	public static void init(MirovelClientConfigModel clientConfiguration, Context context) {
		if (instance == null) {
			instance = new u2bf(clientConfiguration, context);
		}
	}

	public static JwksManager getU141d() {
		return instance.u141dComponent;
	}

	public static ClientRegistrationManager getU2cb() {
		return instance.u2cbComponent;
	}

	public static TokenManager getAux() {
		return instance.auxComponent;
	}

	public static ClientConfigFetcher getU2ca() {
		return instance.u2caComponent;
	}

	public static u2cf getU2cf() {
		return instance.u2cfComponent;
	}

	public static EnrollmentClient getU2ce() {
		return instance.u2ceComponent;
	}

	public static AuthenticationRequestHandler getIf() {
		return instance.ifComponent;
	}
}
