package backendstub;

/** Registers the routes of every area (part of the backend stand-in). */
class Routes {

    static void registerAll(Backend backend) {
        ConfigRoutes.register(backend);
        AccountRoutes.register(backend);
        SearchRoutes.register(backend);
        PredictionRoutes.register(backend);
        ProductRoutes.register(backend);
        FavoritesRoutes.register(backend);
        HistoryRoutes.register(backend);
        ProfileRoutes.register(backend);
        CommentRoutes.register(backend);
        TopicRoutes.register(backend);
        RoutineRoutes.register(backend);
        RoutineProductRoutes.register(backend);
        BathroomRoutes.register(backend);
        PhotoRoutes.register(backend);
    }
}
