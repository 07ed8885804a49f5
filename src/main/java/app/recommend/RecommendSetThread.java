/*
 * Runs one recommendation post off the calling thread, passing the request parameter list to
 * postRecommendation and the number to handleSetResponse.
 */
package app.recommend;

import java.util.ArrayList;

public class RecommendSetThread extends Thread {
	public final RecommendProvider provider;
	public final ArrayList numbers;
	public final String recommendKey;
	
	public RecommendSetThread(RecommendProvider provider, ArrayList numbers, String recommendKey) {
		this.provider = provider;
		this.numbers = numbers;
		this.recommendKey = recommendKey;
	}
	
	@Override
	public void run() {
		String response = provider.postRecommendation(numbers);
		provider.handleSetResponse(response, recommendKey);
	}
}
