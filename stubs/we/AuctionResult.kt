package we

// Stand-in for the BidMachine SDK's auction result (its real name and package are not known here):
// what the auction filled the ad with, here only the creative's id.
class AuctionResult(val creativeId: String?)
