package fr.telbezo.ipansement.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.listeners.OperationListener;
import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateWithDataListener;
import fr.telbezo.ipansement.utils.ISUAsyncTask;
import fr.telbezo.ipansement.utils.NetworkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Controller for all actions in the app
 * Operates on all controllers 
 */
public class ApplicationController {
	
	/**
	 * API root with a trailing slash. The sub-controllers pass it to NetworkClient and append
	 * paths such as "category/" to it.
	 */
	public static final String baseUrl ="https://care-portal.example/api/v1/";
	public final String baseUrlNoEndSlash = "https://care-portal.example/api/v1";
	/**
	 * Site root without the API path. getCityFromPostalCode sends its request against this root,
	 * not the API root.
	 */
	public static final String siteUrl = "https://care-portal.example/";	
	
	
	public UserController userController;
	public CategoryController categoryController;
	public LaboratoryController laboratoryController;
	public ToolController toolController;
	public WoundController woundController;
	public ConfigController configController;
	public MedicalDeviceController medicalDeviceController;
	public ProductController productController;
	public NewsController newsController;
	public PatientController patientController;

	//TAG
	private final String controllerTag = "ApplicationController";
	Context context;
	
	/**
	 * Every listener here is notified each time dispatchToListeners runs, at the end of an update
	 * run. A listener added after a run has ended is notified alone, at once.
	 */
	private ArrayList<OperationListener> listeners;
	public ApplicationController(Context context)
	{
		this.userController = new UserController(context);
		this.categoryController = new CategoryController(context);		
		this.laboratoryController = new LaboratoryController(context);
		this.toolController = new ToolController(context);
		this.woundController = new WoundController(context);
		this.configController = new ConfigController(context);
		this.medicalDeviceController = new MedicalDeviceController(context);
		this.productController = new ProductController(context);
		this.newsController = new NewsController(context);
		this.patientController = new PatientController(context);
		this.context = context;
		this.listeners = new ArrayList<OperationListener>();
	}



	/**
	 * The host activity for the disconnection dialog in isConnectionAuthenticated. While it is
	 * null, the user is still disconnected but no dialog is shown.
	 */
	public static void setActivityForAuth(Activity activity)
	{
		hostActivityForAuth = activity;
	}
	
	
	private static Activity hostActivityForAuth;
	/**
	 * Called to test expired token. On expired or any connection error, will disconnect the logged in 
	 * user
	 * @param authenticated
	 * @return true if the token seems to be authenticated, false if the user is or must be disconnected. 
	 */
	public static boolean isConnectionAuthenticated(boolean authenticated, JSONObject connectionResponse)
	{
		// a missing response is treated as authenticated
		if(connectionResponse != null )
		{ 			
			//if server indicates token expiration
			if( connectionResponse.optInt("errno", 0) < 0   )
			{	
				//disconnect user
				App.usr.isLogged = connectionResponse.optBoolean("logged_in");
				String message= "";
				// Only negative codes reach this point. Codes -6, -4, -3, -2 and -1 get their own
				// messages. Any other negative code, e.g. -5, shows the wrong-credentials message.
				switch(connectionResponse.optInt("errno"))
				{
				case -6 :
					message = "Impossible de se connecter, veuillez vous connecter sur care-portal.example";
					break;
				case -4 :
					message = "Par sécurité, votre appareil nécessite une nouvelle authentification pour l'accès aux dossiers.";
					break;
				case -3 :
					message = "Impossible de se connecter.\nLa structure de santé à laquelle vous êtes rattaché n'autorise pas la connexion mobile";
					break;
				case -2 :
					message ="Impossible de se connecter.\nLa structure de santé à laquelle vous êtes rattaché a été désactivée.";
					break;
				case -1 :
					message = "Impossible de se connecter. Votre compte a été désactivé.";
					break;
				default :
					message = "Identifiants incorrects.";
					break;					
				}
				// The local logout happens before the dialog is built, so it takes effect even
				// when no host activity is set.
				if(App.usr !=null) App.appController.userController.disconnectUser();
				if(hostActivityForAuth != null)
				{
					AlertDialog.Builder b = new AlertDialog.Builder(hostActivityForAuth);
					b.setTitle("e-Pansement");
					b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							App.disconnectUser(hostActivityForAuth, false);							
						}
					});
					b.setMessage(message);
					// Not cancelable, so only Ok can dismiss it, and Ok also calls
					// App.disconnectUser on the host activity.
					b.setCancelable(false);
					b.show();
				}
				Log.e(ApplicationController.class.getSimpleName()," Token is not authenticated !");
				return false;
			}
			//The server is not indicating an invalid token and
			else if(App.mustDisconnectUser())
			{
				//User session has expired or has been flaged to be disconnected
				Log.w(ApplicationController.class.getSimpleName()," User is not authenticated or must me logged out");
				return false;
			}
		}
		Log.w(ApplicationController.class.getSimpleName()," Token seems to be authenticated");			
		// Reached on a null response without checking App.mustDisconnectUser(). Also reached when
		// errno is absent or non-negative and no disconnect is flagged.
		return true;
	}
	

	/**
	 * Call on a listener when finished
	 * @param l
	 */
	public void addListener(OperationListener l) {
		if(l!= null)
		{
			this.listeners.add(l);
			Log.w(controllerTag, "Listener added");
		}

		// Once a run has ended, a late listener is notified at once, and only that one.
		if (listenersFired && l != null) {
			l.onEnded();
			Log.w(controllerTag, "Dispatched after adding");
		}
	}
	
	public void dispatchToListeners()
	{
		for(OperationListener l : new ArrayList<OperationListener>(listeners))
		{
			l.onEnded();			
		}
		Log.w(controllerTag, "Dispatched listeners : "+listeners.size());
		// Stays true until updateAll or reinitFiringListeners resets it.
		listenersFired = true;
	}
	
	public void removeListener(OperationListener l)
	{
		listeners.remove(l);		
	}		
	
	boolean listenersFired = false;
	public void reinitFiringListeners()
	{
		listenersFired = false;
	}
	
	private ISUAsyncTask updateTask;
	
	/**
	 * Updates all data fetched from the server
	 */
	public void updateAll()
	{
	 // Reset first so that listeners added during this run wait for it to end instead of firing at
	 // once.
	 listenersFired =false;
	 updateTask = new ISUAsyncTask(new ISUAsyncTask.OnAsyncTaskState() {

		@Override
		public Void onAsyncRun(Void... params) 
		{			
			// Every update here passes a null listener, so a failing controller is not reported.
			// The end of the whole run is the only signal listeners get.
			categoryController.updateDatabase(false, null);
			laboratoryController.updateDatabase(false, null);
			toolController.updateDatabase(false,null);
			woundController.updateDatabase(false, null);
			configController.updateDatabase(false, null);
			productController.updateDatabase(false, null);

			medicalDeviceController.updateDatabase(false, null);
			newsController.update(false,true,null);
			return null;
		}

		@Override
		public void onAsyncProgressChanged(Integer... progress) {
					
		}

		@Override
		public void onAsyncPreExecute() {
					
		}

		@Override
		public void onAsyncPostExecute(Void result) 
		{
			dispatchToListeners();			
		}
	},false);
	updateTask.execute();
	}

	public void cancelUpdate()
	{
		Log.d(controllerTag, "cancel updates");
		// Only a task that has not finished is cancelled. cancel(true) also interrupts the thread
		// if it is running.
		if(!updateTask.getStatus().equals(AsyncTask.Status.FINISHED))
			updateTask.cancel(true);
	}

	
	public void showError(Context context)
	{
		AlertDialog.Builder b  = new AlertDialog.Builder(context);
		b.setTitle("Attention");
		b.setPositiveButton("Ok", null);
		b.setMessage("Vous devez être connecté à internet pour modifier ces données. Les données ne sont pas sauvegardées.");
		b.show();
	}
	
	public void showErrorSync(Context context, final OperationListener ended)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("Attention");
		b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ended.onEnded();
			}
		});
		// Dismissing the dialog with back ends the same way as Ok.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ended.onEnded();
			}
		});
		b.setMessage("Vous devez être connecté à internet pour modifier ces données. Elles seront synchronisées lorsque la connexion sera rétablie.");
		b.show();
	}
	
	/**
	 * Fetches the city data for a postal code and passes it to the UpdateWithDataListener callback
	 * @param context
	 * @param async
	 * @param codePostal
	 * @param listener
	 */
	public void getCityFromPostalCode(Context context , boolean async,String codePostal,final UpdateWithDataListener listener)
	{
		NetworkClient client = new NetworkClient(context, siteUrl);
		// Built on siteUrl rather than baseUrl, so this path sits outside the API root.
		client.requestGet(async, false, 20000L, "dossiers/search_city", "search="+codePostal, new RequestListener() {
			
			@Override
			public void onRequestFailed() {
				listener.onUpdateFailed("Vérifiez votre connexion à internet.");
			}
			
			@Override
			public void onRequestCompleted(JSONObject response) {
				Log.i(controllerTag, "City data => "+response.toString());
				
				listener.onUpdateCompleted(response);	
			}
		});
	}
	
	
	/**
	 * Parses the city names with their postal codes from the city data
	 * @param data
	 * @return the list of "name(postal_code)" entries
	 */
	public List<String> parseCityData(JSONObject data)
	{
		List<String> cities = new ArrayList<String>();
		
		if(data.optJSONArray("cities") != null)
		{			
			int size = data.optJSONArray("cities").length();
			
			for(int i=0;i<size;++i )
			{
				
				// Each object entry becomes "name(postal_code)" with no space, e.g. Lyon and 69001
				// give "Lyon(69001)". Missing fields become empty strings, and entries that are
				// not objects are skipped.
				if(data.optJSONArray("cities").optJSONObject(i)!=null)
				{
					cities.add(data.optJSONArray("cities").optJSONObject(i).optString("name")+
							"("+ data.optJSONArray("cities").optJSONObject(i).optString("postal_code")+")");
				}
				
			}
			
		}
		
		// Empty when the "cities" array is absent.
		return cities;
		
	} 
	
	
	
}
